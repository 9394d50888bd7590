/*
 * Click handler that sets the shared delete-confirm flag to true so the confirmation shows.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class OpenDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowDeleteConfirm(showDeleteConfirm, true)
    }
}
