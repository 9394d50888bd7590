/*
 * Prints delivery notes for a list of orders as one print job. The service first groups the orders
 * into temporary batches. Each batch is rendered to HTML and followed by a page-break div, and the
 * pieces are wrapped in one A4 document. That document is then printed on the main dispatcher.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printDeliveryNotesBatch(
    service: DeliveryNotePrintService,
    orders: List<Order>
) {
    // An empty list creates no batches and starts no print job.
    if (orders.isEmpty()) return

    val deliveryBatches = service.createTempDeliveryBatches(orders)
    val fullHtmlContent = buildString {
        deliveryBatches.forEach { (batch, batchOrders) ->
            append(service.htmlBuilder.buildDeliverySimpleHtml(batch, batchOrders))
            // The page-break class makes each batch start on a new page.
            append("<div class=\"page-break\"></div>")
        }
    }
    val finalHtml = """
        <!DOCTYPE html>
        <html lang="zh-CN">
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>${appString(R.string.auto_l10n_e540bff47b94)}</title>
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
            </style>
        </head>
        <body>
            $fullHtmlContent
        </body>
        </html>
        """

    // Only the print call runs on the main dispatcher; the HTML is built on the caller's context.
    withContext(Dispatchers.Main) {
        printDeliveryNotesOnMain(service, finalHtml)
    }
}
