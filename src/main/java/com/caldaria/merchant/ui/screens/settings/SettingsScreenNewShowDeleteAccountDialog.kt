/*
 * A no-argument function object that sets the shared delete-account dialog flag to true each time
 * it is invoked.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SettingsScreenNewShowDeleteAccountDialog(
    private val showDeleteAccountDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteAccountDialog.value = true
    }
}
