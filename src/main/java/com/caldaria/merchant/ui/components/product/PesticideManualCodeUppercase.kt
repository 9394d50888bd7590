/*
 * Text-change handler that uppercases the typed code and hands it to writeManualRegistration for
 * the shared state.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

internal class PesticideManualCodeUppercase(
    private val manualRegistration: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        writeManualRegistration(manualRegistration, text.uppercase())
    }
}
