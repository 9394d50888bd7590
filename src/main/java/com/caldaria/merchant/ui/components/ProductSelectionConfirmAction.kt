/*
 * Builds the confirm handler for a product selection. It reads the chosen product and parses the
 * quantity and price text. It then shows a toast for the first failing check, or passes the
 * product, price and quantity to the caller and dismisses.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.appString
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

internal fun productSelectionConfirmAction(
    context: Context,
    onProductSelected: (Product, Double, Int) -> Unit,
    onDismiss: () -> Unit,
    selectedProduct: MutableState<Product?>,
    quantity: MutableState<String>,
    price: MutableState<String>
): () -> Unit = {
    val product = productSelectionSelectedProduct(selectedProduct)
    val qtyValue = productSelectionQuantity(quantity).toIntOrNull() ?: 0
    val priceValue = productSelectionPrice(price).toDoubleOrNull() ?: 0.0

    when {
        product == null -> {
            Toast.makeText(
                context,
                appString(R.string.inv_please_select_product),
                Toast.LENGTH_SHORT
            ).show()
        }
        // Unparseable text already became 0 above, so "abc" or "" fails here just like "0" or
        // "-2".
        qtyValue <= 0 -> {
            Toast.makeText(
                context,
                appString(R.string.product_invalid_qty),
                Toast.LENGTH_SHORT
            ).show()
        }
        priceValue <= 0 -> {
            Toast.makeText(
                context,
                appString(R.string.enter_valid_price_error),
                Toast.LENGTH_SHORT
            ).show()
        }
        else -> {
            // The callback takes price before quantity, and dismissal happens only after a
            // successful selection.
            onProductSelected(product, priceValue, qtyValue)
            onDismiss()
        }
    }
}
