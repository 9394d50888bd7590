/*
 * Maps an order to its orderNumber, in the shape of a joinToString transform.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.Order

/**
 * 订单编号选择器
 */
object OrderNumberSelector : (Order) -> CharSequence {
    override fun invoke(order: Order): CharSequence = order.orderNumber
}
