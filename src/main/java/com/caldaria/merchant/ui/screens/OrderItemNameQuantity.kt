/*
 * Joins name, "x" and quantity without spaces, so "Tea" with 2 gives "Teax2".
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.OrderItem

internal object OrderItemNameQuantity : (OrderItem) -> CharSequence {
    override fun invoke(it: OrderItem): CharSequence {
        return it.productName + "x" + it.quantity
    }
}
