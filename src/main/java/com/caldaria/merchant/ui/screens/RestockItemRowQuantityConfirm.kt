/*
 * Confirms the quantity dialog by parsing the typed text, reporting the quantity, then closing the
 * dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem

internal class RestockItemRowQuantityConfirm(
    private val item: RestockItem,
    private val onQuantityChange: (Double) -> Unit,
    private val quantityText: MutableState<String>,
    private val showQuantityDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Text that does not parse, such as "abc", falls back to item.quantity; "2.5" reports 2.5.
        onQuantityChange(quantityText.value.toDoubleOrNull() ?: item.quantity)
        showQuantityDialog.value = false
    }
}
