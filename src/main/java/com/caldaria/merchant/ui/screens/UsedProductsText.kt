/*
 * Formats a product usage as its name, adding a space, the quantity and the unit only when the
 * quantity is non-null.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.AgriServiceProductUsage

internal object UsedProductsText : (AgriServiceProductUsage) -> CharSequence {
    override fun invoke(usage: AgriServiceProductUsage): CharSequence {
        return buildString {
            append(usage.productName)
            usage.quantity?.let { quantity ->
                append(" $quantity${usage.unit}")
            }
        }
    }
}
