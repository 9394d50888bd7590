/*
 * Passes the given HTML to printHtmlAndSavePdf and uses fileName as the job name.
 */
package com.caldaria.merchant.ui.util

internal suspend fun savePdfOfDeliveryNotes(
    service: DeliveryNotePrintService,
    htmlContent: String,
    fileName: String
) {
    service.printUtil.printHtmlAndSavePdf(
        htmlContent = htmlContent,
        jobName = fileName
    )
}
