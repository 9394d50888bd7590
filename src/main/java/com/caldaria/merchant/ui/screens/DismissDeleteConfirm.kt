/*
 * Dismiss handler that resets the shared delete-confirm flag to false, closing the confirmation
 * without deleting.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class DismissDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowDeleteConfirm(showDeleteConfirm, false)
    }
}
