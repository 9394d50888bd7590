/*
 * Turns a list of orders into one paged HTML document and passes it to
 * printUtil.printHtmlAndSavePdf. createTempDeliveryBatches groups the orders into temporary
 * batches. Each batch becomes a delivery-note section, and one merged-items section for all orders
 * comes last. The whole is wrapped in an A4 template and named from the first order and today's
 * date.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeliveryNotePrintService.printMergedDeliveryNotesAndSavePdfBlock(
    orders: List<Order>
) {
    // An empty list prints nothing and saves no file.
    if (orders.isEmpty()) return

    // 临时生成一个
    val tempBatches = createTempDeliveryBatches(orders)

    val deliveryHtmlBuilder = StringBuilder()
    // A page-break div follows each note section, so each later note, and finally the merged list,
    // starts on a new printed page.
    tempBatches.forEach { (deliveryNote, items) ->
        deliveryHtmlBuilder.append(htmlBuilder.buildDeliverySimpleHtml(deliveryNote, items))
        deliveryHtmlBuilder.append("<div class=\"page-break\"></div>")
    }

    val fullHtmlContent = deliveryHtmlBuilder.append(htmlBuilder.buildMergedItemsHtml(orders)).toString()
    val fullHtmlContentNoBreak = """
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
            $fullHtmlContent
        </body>
        </html>
        """

    // yyyyMMdd from the device clock, so saves for the same customer, address and phone on one day
    // produce the same name.
    val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    val datePart = dateFormat.format(Date())

    val firstOrder = orders.firstOrNull()
    val savedFileName = if (firstOrder != null) {
        // Each part is cut first and then cleaned, with whitespace and / \ : * ? " < > | turned
        // into underscores. For example, "North Shop/2" is cut to "North Shop" and becomes
        // "North_Shop". The phone keeps digits only, so "+86 138-0000" gives "861380000".
        val customerName = firstOrder.customerName.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_")
        val addressMuns = firstOrder.address.take(15).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_")
        val phoneMunst = firstOrder.customerPhone.replace(Regex("[^0-9]"), "")
        "${customerName}_${addressMuns}_${phoneMunst}_${datePart}"
    } else {
        "合并送货单_${datePart}"
    }

    // Only the print call moves to the main dispatcher; the HTML above is built in the caller's
    // context.
    withContext(Dispatchers.Main) {
        printMergedDeliveryNotesAndSavePdfPrintBlock(fullHtmlContentNoBreak, savedFileName)
    }
}

fun DeliveryNotePrintService.printMergedDeliveryNotesAndSavePdfPrintBlock(fullHtmlContentNoBreak: String, savedFileName: String) {
    printUtil.printHtmlAndSavePdf(fullHtmlContentNoBreak, savedFileName)
}
