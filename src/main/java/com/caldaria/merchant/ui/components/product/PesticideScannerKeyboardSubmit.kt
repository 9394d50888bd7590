/*
 * Keyboard-action handler for the manual registration field. When the action fires, it reads the
 * current code and passes it to submit with haptic, onScanned and handled, ignoring the action
 * scope.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal class PesticideScannerKeyboardSubmit(
    private val manualRegistration: MutableState<String>,
    private val haptic: HapticFeedback,
    private val onScanned: (String) -> Unit,
    private val handled: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        submit(
            haptic = haptic,
            onScanned = onScanned,
            handled = handled,
            value = readManualRegistration(this.manualRegistration)
        )
    }
}
