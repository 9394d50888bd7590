/*
 * Dismiss handler that only hides the custom unit dialog and leaves any typed input in place.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ProductEditCustomUnitDismiss(
            private val showCustomUnitDialog: MutableState<Boolean>,
        ) : () -> Unit {
            override fun invoke() {
                showCustomUnitDialog.value = false
            }
        }
