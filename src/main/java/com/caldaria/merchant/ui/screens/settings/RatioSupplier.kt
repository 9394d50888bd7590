/*
 * Supplies a fixed ratio as a Float-returning lambda, returning the same value on each call.
 */
package com.caldaria.merchant.ui.screens.settings

private class RatioSupplier(private val ratio: Float) : () -> Float {
    override fun invoke(): Float {
        return ratio
    }
}
