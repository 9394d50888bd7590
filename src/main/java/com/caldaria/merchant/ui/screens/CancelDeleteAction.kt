/*
 * Builds a click handler that hides the delete confirmation by clearing its flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun CancelDeleteAction(
    showDeleteConfirm: MutableState<Boolean>,
): () -> Unit = {
    showDeleteConfirm.value = false
}
