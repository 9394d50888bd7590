/*
 * A menu click handler that first hides the menu through setShowMenu and then starts the export
 * launcher with a generated .xlsx file name.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ExportProductsClick(
    private val exportProductsLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setShowMenu(showMenu, false)
        // The name is the fixed prefix plus a yyyyMMdd_HHmmss timestamp in the default locale, so
        // two clicks within the same second produce identical names.
        val fileName = "商品表格_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.xlsx"
        exportProductsLauncher.launch(fileName)
    }
}
