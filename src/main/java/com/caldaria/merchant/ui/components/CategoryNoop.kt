/*
 * Shared string callback that ignores its argument and does nothing.
 */
package com.caldaria.merchant.ui.components

private object CategoryNoop : Function1<String, Unit> {
    override fun invoke(it: String) { }
}
