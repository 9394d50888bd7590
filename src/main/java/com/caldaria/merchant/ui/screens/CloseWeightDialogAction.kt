/*
 * Callable action that hides the weight dialog by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseWeightDialogAction(
private val showWeightDialog: MutableState<Boolean>
) : () -> Unit {
        override fun invoke() {
            showWeightDialog.value = false
        }
    }
