/*
 * Renders one return item as a table row with the same four cells as the restock row. It shows the
 * name and the quantity with its unit, with a dash in both price cells.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.printDisplayName

/**
 * 退货商品行渲染器
 */
class ReturnRowRenderer(private val order: Order?) : (ReturnItem) -> CharSequence {
    override fun invoke(item: ReturnItem): CharSequence {
        return """
                        <tr>
                            <td>${order?.let { item.printDisplayName(it) } ?: item.productName}</td>
                            <td>${item.quantity} ${item.unit}</td>
                            <td>—</td>
                            <td>—</td>
                        </tr>
                        """.trimIndent()
    }
}
