/*
 * Builds a handler that records which region to edit, then sets the flag that opens the edit
 * dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun SelectRegionForEditAction(
    region: String,
    selectedRegion: MutableState<String?>,
    showEditDialog: MutableState<Boolean>,
) = fun() {
    selectedRegion.value = region
    showEditDialog.value = true
}
