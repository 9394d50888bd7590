package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

// Only empty or digit-only input is accepted as stock.
internal fun stockDialogStockChange(
    stock: MutableState<String>
): (String) -> Unit = { value ->
    if (value.isEmpty() || value.all { it.isDigit() }) {
        // Any other input is dropped, so the field keeps its previous value.
        setAddProductDialogStock(stock, value)
    }
}
