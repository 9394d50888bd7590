/*
 * No-argument action that opens the intro dialog by setting its visibility state to true.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class OpenIntroDialogAction(
    private val showIntroDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowIntroDialog(showIntroDialog, true)
    }
}
