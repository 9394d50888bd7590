/*
 * Prints a section for each order from buildRemainingItemsForOrderHtml, each followed by a page
 * break, and then one section covering all orders from buildRemainingItemsHtml. The result is
 * wrapped in an A4 template and sent to printUtil.printHtml on the main dispatcher, and no PDF is
 * saved. An empty list prints nothing.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeliveryNotePrintService.printRemainingDeliveryItemsBlock(
    orders: List<Order>
) {
    if (orders.isEmpty()) return

    // Inside this function, htmlBuilder is this local StringBuilder and not the builder object
    // used by the delivery-note functions.
    val htmlBuilder = StringBuilder()
    orders.forEach { order ->
        htmlBuilder.append(buildRemainingItemsForOrderHtml(order))
        htmlBuilder.append("<div class=\"page-break\"></div>")
    }

    val mergedHtmlContent = htmlBuilder.append(buildRemainingItemsHtml(orders)).toString()
    val fullHtmlContent = """
        <!DOCTYPE html>
        <html lang="zh-CN">
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>${appString(R.string.auto_l10n_75ff980f292d)}</title>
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
            $mergedHtmlContent
        </body>
        </html>
        """

    withContext(Dispatchers.Main) {
        // The job name ends in the current time in milliseconds.
        printUtil.printHtml(fullHtmlContent, "未配送商品打印_${System.currentTimeMillis()}")
    }
}
