/*
 * Click handler for the submit button that does the same as the keyboard action. It reads
 * manualRegistration at click time, so the latest typed text goes to submit with haptic, onScanned
 * and handled.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal class PesticideScannerSubmitClick(
    private val manualRegistration: MutableState<String>,
    private val haptic: HapticFeedback,
    private val onScanned: (String) -> Unit,
    private val handled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submit(
            haptic = haptic,
            onScanned = onScanned,
            handled = handled,
            value = readManualRegistration(this.manualRegistration)
        )
    }
}
