/*
 * Text-change handler that stores each new custom unit value as typed, with no trimming or checks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ProductEditCustomUnitInputChange(
        private val customUnitInput: MutableState<String>,
    ) : (String) -> Unit {
        override fun invoke(it: String) {
            customUnitInput.value = it
        }
    }
