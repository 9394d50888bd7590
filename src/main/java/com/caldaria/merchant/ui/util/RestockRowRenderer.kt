/*
 * Renders one restock item as a four-cell HTML table row. The row holds the name, from
 * printDisplayName when an order is given and productName otherwise, then the quantity with its
 * unit, the unit price and the subtotal.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.printDisplayName

/**
 * 补货商品行渲染器
 */
class RestockRowRenderer(private val order: Order?) : (RestockItem) -> CharSequence {
    override fun invoke(item: RestockItem): CharSequence {
        // The subtotal is price × quantity, formatted to two decimals; e.g. 3.5 × 4 prints ¥14.00.
        val subtotal = item.price * item.quantity
        return """
                        <tr>
                            <td>${order?.let { item.printDisplayName(it) } ?: item.productName}</td>
                            <td>${item.quantity} ${item.unit}</td>
                            <td>¥${"%.2f".format(item.price)}</td>
                            <td>¥${"%.2f".format(subtotal)}</td>
                        </tr>
                        """.trimIndent()
    }
}
