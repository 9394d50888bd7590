/*
 * Builds a click handler that opens the add dialog by setting its flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun ShowAddDialogAction(
    showAddDialog: MutableState<Boolean>,
): () -> Unit = {
    showAddDialog.value = true
}
