/*
 * A shared callback that does nothing, for slots that require a function.
 */
package com.caldaria.merchant.ui.screens

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
