/*
 * Passes ready-made HTML and a file name straight to printUtil.printHtmlAndSavePdf.
 */
package com.caldaria.merchant.ui.util

fun DeliveryNotePrintService.printRemainingDeliveryItemsAndSavePdfBlock(htmlContent: String, fileName: String) {
    printUtil.printHtmlAndSavePdf(htmlContent, fileName)
}
