/*
 * Builds the same combined delivery-note HTML as the batch print path, but passes it to
 * printHtmlAndSavePdf rather than a plain print. The service turns the orders into temporary
 * batches, and each batch's HTML is followed by a page-break div. The result is wrapped in a full
 * A4 page with fixed styles. The PDF step then runs on the main dispatcher.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDeliveryNotesPdf(
    service: DeliveryNotePrintService,
    orders: List<Order>
) {
    // With no orders there are no batches, no HTML and no PDF job.
    if (orders.isEmpty()) return

    val deliveryBatches = service.createTempDeliveryBatches(orders)
    val fullHtmlContent = buildString {
        deliveryBatches.forEach { (batch, batchOrders) ->
            append(service.htmlBuilder.buildDeliverySimpleHtml(batch, batchOrders))
            // Each batch ends with a page break, so batches land on separate pages.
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
    // The name is stamped once here with epoch milliseconds and passed on as the PDF job name.
    val defaultFileName = "批量送货单打印_${System.currentTimeMillis()}"

    // The save runs on the main dispatcher after the HTML has been built on the caller's context.
    withContext(Dispatchers.Main) {
        savePdfOfDeliveryNotes(
            service = service,
            htmlContent = finalHtml,
            fileName = defaultFileName
        )
    }
}
