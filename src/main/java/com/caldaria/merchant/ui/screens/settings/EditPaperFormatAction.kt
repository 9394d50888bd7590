/*
 * Binds one paper format to the edit callback, so each invocation requests editing of that format.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.util.PrintPaperFormat

private class EditPaperFormatAction(
    private val onEditPaper: (PrintPaperFormat) -> Unit,
    private val format: PrintPaperFormat
) : () -> Unit {
    override fun invoke() {
        onEditPaper(format)
    }
}
