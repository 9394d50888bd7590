/*
 * Hands the HTML to printHtmlAndSavePdf with fileName as the job name, the same call
 * savePdfOfDeliveryNotes makes.
 */
package com.caldaria.merchant.ui.util

internal suspend fun savePrintedDeliveryNotePdf(
    service: DeliveryNotePrintService,
    htmlContent: String,
    fileName: String
) {
    service.printUtil.printHtmlAndSavePdf(
        htmlContent = htmlContent,
        jobName = fileName
    )
}
