/*
 * Callback that records which paper format is being edited by writing it into a shared Compose
 * state, replacing any earlier choice.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintPaperFormat

private class EditingPaperChange(
    private val editingPaper: MutableState<PrintPaperFormat?>
) : Function1<PrintPaperFormat, Unit> {
    override fun invoke(format: PrintPaperFormat) {
        editingPaper.value = format
    }
}
