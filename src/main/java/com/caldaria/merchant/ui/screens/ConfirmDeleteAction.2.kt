package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * onDelete runs first, so if it throws, the confirmation flag stays true.
 */
private fun ConfirmDeleteAction(
    onDelete: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
): () -> Unit = {
    onDelete()
    showDeleteConfirm.value = false
}
