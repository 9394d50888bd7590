/*
 * Does nothing when invoked, for places that need a callback but no behaviour.
 */
package com.caldaria.merchant.ui.screens

internal object CustomerCardNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
