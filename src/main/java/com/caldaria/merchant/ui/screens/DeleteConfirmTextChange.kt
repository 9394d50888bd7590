/*
 * Copies each edit of the confirmation field into the shared state that DeleteAllDataAction
 * checks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class DeleteConfirmTextChange(
    private val deleteConfirmText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        deleteConfirmText.value = it
    }
}
