package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.text.Regex

// Accepts empty input or a non-negative decimal number.
internal class WeightInputFilter(private val weightState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Accepts "12", "12.", ".5" and "." but rejects "1.2.3" and "-1". Rejected input keeps the
        // old value.
        if (it.isEmpty() || it.matches(Regex("^\\d*\\.?\\d*$"))) {
            weightState.value = it
        }
    }
}
