package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseDeleteDialogAction(
private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
        /**
         * Only hides the dialog; the pending order and selection are untouched.
         */
        override fun invoke() {
            showDeleteDialog.value = false
        }
    }
