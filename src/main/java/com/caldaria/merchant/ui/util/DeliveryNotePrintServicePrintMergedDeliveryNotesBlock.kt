/*
 * Builds the same document as printMergedDeliveryNotesAndSavePdfBlock: each temporary delivery
 * batch is followed by a page break, and one merged-items section for all orders comes after them,
 * all inside an A4 template. The document then goes only to printUtil.printHtml, and no PDF is
 * saved. Empty input returns early.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeliveryNotePrintService.printMergedDeliveryNotesBlock(
    orders: List<Order>
) {
    if (orders.isEmpty()) return

    val tempBatches = createTempDeliveryBatches(orders)

    val deliveryHtmlBuilder = StringBuilder()
    tempBatches.forEach { (deliveryNote, items) ->
        deliveryHtmlBuilder.append(htmlBuilder.buildDeliverySimpleHtml(deliveryNote, items))
        deliveryHtmlBuilder.append("<div class=\"page-break\"></div>")
    }

    val mergedHtmlContent = deliveryHtmlBuilder.append(htmlBuilder.buildMergedItemsHtml(orders)).toString()
    val fullHtmlContent = """
        <!DOCTYPE html>
        <html lang="zh-CN">
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>${appString(R.string.auto_l10n_bf4a0fb9029b)}</title>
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
                    .delivery-container, .merged-container {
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

    // The HTML is built in the caller's context; only the print call runs on the main dispatcher.
    withContext(Dispatchers.Main) {
        printMergedDeliveryNotesPrintBlock(fullHtmlContent)
    }
}

fun DeliveryNotePrintService.printMergedDeliveryNotesPrintBlock(fullHtmlContent: String) {
    // The job name ends in the current time in milliseconds, so repeated prints get different
    // names unless they fall in the same millisecond.
    printUtil.printHtml(fullHtmlContent, "合并送货单_${System.currentTimeMillis()}")
}
