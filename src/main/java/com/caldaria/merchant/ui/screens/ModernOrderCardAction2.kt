/*
 * Defines a second private no-op function object whose invoke returns Unit.
 */
package com.caldaria.merchant.ui.screens

private object ModernOrderCardAction2 : () -> Unit {
    override fun invoke() = Unit
}
