/*
 * An index callback that discards whatever index it receives.
 */
package com.caldaria.merchant.ui.components

private object IgnoreSelectedIndex : (Int) -> Unit {
    override fun invoke(it: Int) {
    }
}
