/*
 * Copies each edit of the reason field straight into its shared state, without filtering.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ReasonChange(
    private val reason: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        reason.value = it
        Unit
    }
}
