/*
 * Reusable (Order) -> CharSequence function returning each order's orderNumber.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.Order

internal object OrderNumberOf : (Order) -> CharSequence {
    override fun invoke(it: Order) = it.orderNumber
}
