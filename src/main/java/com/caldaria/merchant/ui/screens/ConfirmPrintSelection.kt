/*
 * A no-argument callback that stores the current large-image choice in the saved PDF print
 * settings and only then hands the selected products and that same choice to onConfirm.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.util.PrintSettingsRepository

private class ConfirmPrintSelection(
    private val context: Context,
    private val onConfirm: (List<Product>, Boolean) -> Unit,
    private val selectedProducts: List<Product>,
    private val largeImageLayout: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        val settings = PrintSettingsRepository.getSettings(context)
        // Nested copies leave every other setting as it was and replace only pdf.largeImageLayout
        // before saving.
        PrintSettingsRepository.updateSettings(
            context,
            settings.copy(
                pdf = settings.pdf.copy(
                    largeImageLayout = getLargeImageLayout(largeImageLayout)
                )
            )
        )
        onConfirm(selectedProducts, getLargeImageLayout(largeImageLayout))
    }
}
