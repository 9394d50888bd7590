/*
 * Prints HTML that is already built through printUtil, ending the job name with the current epoch
 * milliseconds.
 */
package com.caldaria.merchant.ui.util

internal suspend fun printDeliveryNotesOnMain(
    service: DeliveryNotePrintService,
    htmlContent: String
) {
    service.printUtil.printHtml(
        htmlContent,
        "批量送货单打印_${System.currentTimeMillis()}"
    )
}
