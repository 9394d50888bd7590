/*
 * Turns one order line into a sales record for display, pairing the line's quantity, unit, price
 * and subtotal with details taken from the order it belongs to.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem

internal class ProductSalesRecordMapper(
    private val order: Order,
) : (OrderItem) -> ProductSaleRecord {
    /**
     * A blank customer name falls back to a fixed placeholder. The source label is one of two
     * fixed strings: one when the order has any paper receipts, the other when the list is empty.
     */
    override fun invoke(item: OrderItem): ProductSaleRecord =
        ProductSaleRecord(
            orderNumber = order.orderNumber,
            customerName = order.customerName.ifBlank { "\u6563\u5ba2" },
            createdAt = order.createdAt,
            quantity = item.quantity,
            unit = item.unit,
            unitPrice = item.price,
            amount = item.subTotal,
            source = if (order.paperReceipts.isNotEmpty()) "\u7eb8\u8d28\u7968\u636e\u5f00\u5355" else "\u8ba2\u5355\u5f00\u5355"
        )
}
