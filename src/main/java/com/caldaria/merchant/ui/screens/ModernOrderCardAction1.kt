/*
 * Defines a private function object whose invoke does nothing at all.
 */
package com.caldaria.merchant.ui.screens

private object ModernOrderCardAction1 : () -> Unit {
    override fun invoke() = Unit
}
