/*
 * Prints one delivery batch's HTML through printUtil in the given paper format, with a job name
 * built from batchNumber and the format's displayName.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.DeliveryBatch

internal suspend fun printDeliveryNoteOnMain(
    service: DeliveryNotePrintService,
    htmlContent: String,
    deliveryBatch: DeliveryBatch,
    paperFormat: PrintPaperFormat
) {
    service.printUtil.printHtml(
        htmlContent,
        "配送单_${deliveryBatch.batchNumber}_${paperFormat.displayName}",
        paperFormat
    )
}
