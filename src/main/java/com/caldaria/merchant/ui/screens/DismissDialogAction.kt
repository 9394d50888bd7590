/*
 * Returns a callback that hides a dialog by clearing its flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun dismissDialogAction(showDialog: MutableState<Boolean>): () -> Unit = {
    showDialog.value = false
}
