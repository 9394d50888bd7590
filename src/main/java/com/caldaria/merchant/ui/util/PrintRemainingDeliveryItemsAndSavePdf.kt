/*
 * Records each item's order quantity in DeliveryRepository, then builds one HTML document with a
 * section per order followed by a summary over all the given orders. It passes that document, with
 * a timestamped file name, to printRemainingDeliveryItemsAndSavePdfBlock on the main thread. An
 * empty list returns before anything is recorded or printed.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打印未配送商品明细并保存 PDF
 * 
 * 功能说明：
 * - 为每个订单生成"按订单分组"的打印内容
 * - 汇总所有所选订单中的未送达商品并保存PDF
 * 
 * @param orders 需要处理的订单列表
 */
internal suspend fun DeliveryNotePrintService.printRemainingDeliveryItemsAndSavePdf(orders: List<Order>) {
    if (orders.isEmpty()) return

    // toInt drops any fraction, so a quantity of 2.7 is recorded as 2.
    orders.forEach { order ->
        order.items.forEach { item ->
            // 记录每个商品的订单总数量
            DeliveryRepository
                .setTotalOrderQuantity(item.id, item.quantity.toInt())
        }
    }

    // 生成订单分组HTML
    val perOrderHtml = buildString {
        orders.forEach { order ->
            append(buildRemainingItemsForOrderHtml(order))
            // A break follows every order, the last one included, so the summary always starts on
            // a new page through the .page-break rule.
            append("<div class=\"page-break\"></div>")
        }
    }

    // 添加汇总HTML
    val body = perOrderHtml + buildRemainingItemsHtml(orders)

    // HTML模板
    val html = """
        <!DOCTYPE html>
        <html lang="zh-CN">
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>${appString(com.caldaria.merchant.R.string.auto_l10n_75ff980f292d)}</title>
            <style>
                * { box-sizing: border-box; }
                @page { size: A4; margin: 10mm; }
                body {
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                    margin: 0;
                    padding: 20px;
                    background-color: white;
                }
                .page-break { page-break-after: always; }
                @media print {
                    body {
                        padding: 0;
                        margin: 0;
                    }
                    .merged-container {
                        border: none;
                    }
                }
            </style>
        </head>
        <body>
            $body
        </body>
        </html>
        """

    val timestamp = System.currentTimeMillis()
    // The millisecond timestamp keeps file names from repeated runs apart.
    val fileName = "未配送商品打印_${timestamp}"

    // Only the print call moves to Dispatchers.Main, while the HTML above is built on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        printRemainingDeliveryItemsAndSavePdfBlock(html, fileName)
    }
}
