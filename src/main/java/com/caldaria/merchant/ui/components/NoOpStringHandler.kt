/*
 * Accepts a string and discards it, for places that need a (String) -> Unit callback.
 */
package com.caldaria.merchant.ui.components

internal object NoOpStringHandler : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
