/*
 * Pairs a print category's label, icon and optional parent key with a predicate that decides which
 * products belong to it.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal data class ProductPrintCategoryOption(
    val key: String,
    val label: String,
    val iconRes: Int,
    val secondary: Boolean,
    val parentKey: String? = null,
    val matches: (Product) -> Boolean
)
