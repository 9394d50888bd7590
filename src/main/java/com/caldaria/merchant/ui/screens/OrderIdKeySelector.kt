/*
 * Selector that maps an order to its id, returned as Any.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order

internal object OrderIdKeySelector : (Order) -> Any {
    override fun invoke(order: Order): Any = order.id
}
