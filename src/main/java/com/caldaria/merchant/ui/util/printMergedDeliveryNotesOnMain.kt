/*
 * Prints the given HTML through printUtil under its own job-name prefix, ending in the current
 * epoch milliseconds.
 */
package com.caldaria.merchant.ui.util

internal suspend fun printMergedDeliveryNotesOnMain(
    service: DeliveryNotePrintService,
    htmlContent: String
) {
    service.printUtil.printHtml(
        htmlContent,
        "合并送货单打印_${System.currentTimeMillis()}"
    )
}
