/*
 * Confirm handler for the custom unit dialog: it copies the typed text into the unit state, then
 * clears the input and closes the dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ProductEditCustomUnitConfirm(
            private val customUnitInput: MutableState<String>,
            private val unit: MutableState<String>,
            private val showCustomUnitDialog: MutableState<Boolean>,
        ) : () -> Unit {
            override fun invoke() {
                // Blank or whitespace-only input is ignored, so the dialog stays open and the unit
                // keeps its old value.
                if (customUnitInput.value.isNotBlank()) {
                    unit.value = customUnitInput.value
                    customUnitInput.value = ""
                    showCustomUnitDialog.value = false
                }
            }
        }
