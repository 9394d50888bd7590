/*
 * Adapts a navigate-by-id callback into one that takes a Product and passes on only its id.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal fun editProductAction(onNavigateToEdit: (String) -> Unit): (Product) -> Unit {
    val onEditProduct: (Product) -> Unit = { product -> onNavigateToEdit(product.id) }
    return onEditProduct
}
