/*
 * Turns one order, or a list of orders, into HTML with HtmlBuilder and hands it to PrintUtil to
 * print, print-and-save as PDF, share as a PDF, or copy a PDF to a chosen Uri. The single-order
 * paths each resolve print settings from PrintSettingsRepository and store details from
 * PrintStoreInfoResolver, then build the HTML. They switch to Dispatchers.Main for the PrintUtil
 * printing and export calls. The batch paths skip settings and store lookup, return early on an
 * empty list, and name jobs with the current millisecond time. Both helpers are created once from
 * the activity passed in and shared by every method.
 */
package com.caldaria.merchant.ui.util

import android.app.Activity
import android.net.Uri
import com.caldaria.merchant.data.model.Order
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 订单打印服务
 */
class OrderPrintService(private val activity: Activity) {
    
    private val htmlBuilder = HtmlBuilder(activity)
    private val printUtil = PrintUtil(activity)
    
    /**
     * 打印订单（默认携带当前订单的门店信息）
     */
    suspend fun printOrder(order: Order, paperFormat: PrintPaperFormat? = null, onFailure: ((Throwable) -> Unit)? = null) {
        // Settings lookup, store lookup and HTML building all run on IO, and only the PrintUtil
        // call is moved to Main.
        withContext(Dispatchers.IO) {
            // An override is built only when paperFormat is non-null, so passing null leaves the
            // format from saved settings in effect.
            val orderConfig = PrintSettingsRepository.resolveOrderPrintConfig(
                context = activity,
                override = paperFormat?.let { PrintConfigOverride(paperFormat = it) }
            )
            val storeInfo = PrintStoreInfoResolver.resolve(order)
            val html = htmlBuilder.buildOrderHtml(order, orderConfig.paperFormat, storeInfo, orderConfig)
            withContext(Dispatchers.Main) {
                // The job name uses the resolved format's displayName, for example 订单_N1_ followed
                // by the name, and the caller's onFailure is forwarded unchanged.
                printUtil.printHtml(html, "订单_${order.orderNumber}_${orderConfig.paperFormat.displayName}", orderConfig.paperFormat, onFailure)
            }
        }
    }
    
    /**
     * 打印订单（鸿蒙专用）
     */
    suspend fun printOrderForHarmony(order: Order, paperFormat: PrintPaperFormat = PrintPaperFormat.A4) {
        // Unlike printOrder, this always passes an override, A4 unless told otherwise, and gives
        // PrintUtil no failure callback.
        withContext(Dispatchers.IO) {
            val orderConfig = PrintSettingsRepository.resolveOrderPrintConfig(
                context = activity,
                override = PrintConfigOverride(paperFormat = paperFormat)
            )
            val storeInfo = PrintStoreInfoResolver.resolve(order)
            val html = htmlBuilder.buildOrderHtml(order, orderConfig.paperFormat, storeInfo, orderConfig)
            
            withContext(Dispatchers.Main) {
                printUtil.printHtmlForHarmony(html, "订单_${order.orderNumber}_${orderConfig.paperFormat.displayName}", orderConfig.paperFormat)
            }
        }
    }
    
    /**
     * 打印订单并保存为PDF
     */
    suspend fun printOrderAndSavePdf(order: Order) {
        withContext(Dispatchers.IO) {
            // forPdf = true with no override, so both the paper format and the pdf naming settings
            // come from the repository's PDF configuration.
            val orderConfig = PrintSettingsRepository.resolveOrderPrintConfig(context = activity, forPdf = true)
            val storeInfo = PrintStoreInfoResolver.resolve(order)
            val html = htmlBuilder.buildOrderHtml(order, orderConfig.paperFormat, storeInfo, orderConfig)
            
            val fileName = pdfJobName(order = order, storeInfo = storeInfo, settings = orderConfig.pdf)
            withContext(Dispatchers.Main) {
                printUtil.printHtmlAndSavePdf(html, fileName)
            }
        }
    }

    /**
     * Settings and store lookup run on the caller's dispatcher here, and only HTML building runs
     * on IO. Returns whatever sharePdfFile reports.
     */
    suspend fun shareOrderPdf(order: Order, targetPackage: String? = null): Boolean {
        val orderConfig = PrintSettingsRepository.resolveOrderPrintConfig(context = activity, forPdf = true)
        val storeInfo = PrintStoreInfoResolver.resolve(order)
        // Each content flag is ANDed with its PDF setting, so showQrCode true with includeQrCode
        // false hides the code. One includeSignatures setting gates both signatures, and pdf.color
        // picks BRAND or MONOCHROME.
        val html = withContext(Dispatchers.IO) {
            // 按PDF设置调整图片、二维码、签名的显示与配色
            htmlBuilder.buildOrderHtml(
                order,
                orderConfig.paperFormat,
                storeInfo,
                orderConfig.copy(
                    content = orderConfig.content.copy(
                        showProductImages = orderConfig.content.showProductImages && orderConfig.pdf.includeProductImages,
                        showQrCode = orderConfig.content.showQrCode && orderConfig.pdf.includeQrCode,
                        showSalesSignature = orderConfig.content.showSalesSignature && orderConfig.pdf.includeSignatures,
                        showCustomerSignature = orderConfig.content.showCustomerSignature && orderConfig.pdf.includeSignatures
                    ),
                    paperProfile = orderConfig.paperProfile.copy(
                        colorMode = if (orderConfig.pdf.color) PrintColorMode.BRAND else PrintColorMode.MONOCHROME
                    )
                )
            )
        }
        // The file is written under the "order_share_pdf" folder at the quality from the PDF
        // settings, and the same pdfJobName used for file naming becomes the job name.
        val pdfFile = withContext(Dispatchers.Main) {
            printUtil.exportHtmlToPdfFile(
                htmlContent = html,
                jobName = pdfJobName(order = order, storeInfo = storeInfo, settings = orderConfig.pdf),
                folderName = "order_share_pdf",
                paperFormat = orderConfig.paperFormat,
                quality = orderConfig.pdf.quality
            )
        }
        return withContext(Dispatchers.Main) {
            // fallbackToSystemShare is true only when a non-blank targetPackage is given, and it
            // is false for null or blank.
            printUtil.sharePdfFile(
                pdfFile = pdfFile,
                shareTitle = "分享订单PDF",
                targetPackage = targetPackage,
                fallbackToSystemShare = !targetPackage.isNullOrBlank()
            )
        }
    }

    /**
     * Uses the same HTML adjustments and export as shareOrderPdf, but writes to the
     * "order_save_pdf" folder and then copies the file to destinationUri.
     */
    suspend fun saveOrderPdf(order: Order, destinationUri: Uri): Boolean {
        val orderConfig = PrintSettingsRepository.resolveOrderPrintConfig(context = activity, forPdf = true)
        val storeInfo = PrintStoreInfoResolver.resolve(order)
        val html = withContext(Dispatchers.IO) {
            // 按PDF设置调整图片、二维码、签名的显示与配色
            htmlBuilder.buildOrderHtml(
                order,
                orderConfig.paperFormat,
                storeInfo,
                orderConfig.copy(
                    content = orderConfig.content.copy(
                        showProductImages = orderConfig.content.showProductImages && orderConfig.pdf.includeProductImages,
                        showQrCode = orderConfig.content.showQrCode && orderConfig.pdf.includeQrCode,
                        showSalesSignature = orderConfig.content.showSalesSignature && orderConfig.pdf.includeSignatures,
                        showCustomerSignature = orderConfig.content.showCustomerSignature && orderConfig.pdf.includeSignatures
                    ),
                    paperProfile = orderConfig.paperProfile.copy(
                        colorMode = if (orderConfig.pdf.color) PrintColorMode.BRAND else PrintColorMode.MONOCHROME
                    )
                )
            )
        }
        val pdfFile = withContext(Dispatchers.Main) {
            printUtil.exportHtmlToPdfFile(
                htmlContent = html,
                jobName = pdfJobName(order = order, storeInfo = storeInfo, settings = orderConfig.pdf),
                folderName = "order_save_pdf",
                paperFormat = orderConfig.paperFormat,
                quality = orderConfig.pdf.quality
            )
        }
        // The copy runs on IO, and its Boolean result is this method's return value.
        return withContext(Dispatchers.IO) {
            printUtil.copyFileToUri(pdfFile, destinationUri)
        }
    }

    // 按PDF文件名设置拼接门店、订单号、日期，并替换文件名中的非法字符
    private fun pdfJobName(order: Order, storeInfo: PrintStoreInfo?, settings: PdfPrintSettings): String {
        // Parts are added in a fixed order: store, order number, date. The store name comes from
        // storeInfo, or from order.storeName when storeInfo is null, and it is dropped when blank.
        val parts = buildList {
            if (settings.fileNameStore) {
                (storeInfo?.name ?: order.storeName).takeIf { it.isNotBlank() }?.let { add(it) }
            }
            if (settings.fileNameOrderNumber) {
                add(order.orderNumber)
            }
            if (settings.fileNameDate) {
                // createdAt is read as epoch milliseconds and formatted as yyyyMMdd in the
                // device's default time zone.
                add(SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(order.createdAt)))
            }
        }
        // When every part is switched off or skipped, the name falls back to 订单_ plus the order
        // number. Each / : * ? " < > | is then replaced by a hyphen, so store East/West with
        // number N1 and no date gives East-West_N1.
        return parts.ifEmpty { listOf("订单_${order.orderNumber}") }
            .joinToString("_")
            .replace(Regex("[\\/:*?\"<>|]"), "-")
    }
    
    /**
     * 批量打印订单（合并为一个打印任务）
     * 
     * @param orders 订单列表
     */
    suspend fun printMultipleOrders(orders: List<Order>) {
        // The empty check is inside the IO block, so an empty list still switches dispatcher and
        // then returns without printing. printHtml gets neither a paper format nor a failure
        // callback.
        withContext(Dispatchers.IO) {
            if (orders.isEmpty()) return@withContext
            
            val html = htmlBuilder.buildMultipleOrdersHtml(orders)
            withContext(Dispatchers.Main) {
                printUtil.printHtml(html, "批量订单打印_${System.currentTimeMillis()}")
            }
        }
    }
    
    /**
     * 批量打印订单并保存为PDF
     */
    suspend fun printMultipleOrdersAndSavePdf(orders: List<Order>) {
        // Same empty-list rule. The PDF name is a timestamp, not built by pdfJobName, so the PDF
        // settings are not used.
        withContext(Dispatchers.IO) {
            if (orders.isEmpty()) return@withContext
            
            val html = htmlBuilder.buildMultipleOrdersHtml(orders)
            val fileName = "批量订单打印_${System.currentTimeMillis()}"
            withContext(Dispatchers.Main) {
                printUtil.printHtmlAndSavePdf(html, fileName)
            }
        }
    }
    
    /**
     * 批量打印订单（分单模板，一次性打印所有订单）
     * 
     * @param orders 订单列表
     */
    suspend fun printMultipleOrdersSeparate(orders: List<Order>) {
        // Differs from printMultipleOrders only in building with the per-order template from
        // buildMultipleOrdersSeparateHtml. All orders still go into one print job.
        withContext(Dispatchers.IO) {
            if (orders.isEmpty()) return@withContext
            
            // 按分单模板生成所有订单的HTML
            val html = htmlBuilder.buildMultipleOrdersSeparateHtml(orders)
            withContext(Dispatchers.Main) {
                printUtil.printHtml(html, "批量订单打印_${System.currentTimeMillis()}")
            }
        }
    }
    
    /**
     * 批量打印订单并保存为PDF（分单模板，一次性打印所有订单）
     * 
     * @param orders 订单列表
     */
    suspend fun printMultipleOrdersSeparateAndSavePdf(orders: List<Order>) {
        // Per-order template with the timestamp file name; an empty list returns before any HTML
        // is built.
        withContext(Dispatchers.IO) {
            if (orders.isEmpty()) return@withContext
            
            // 按分单模板生成所有订单的HTML
            val html = htmlBuilder.buildMultipleOrdersSeparateHtml(orders)
            val fileName = "批量订单打印_${System.currentTimeMillis()}"
            withContext(Dispatchers.Main) {
                printUtil.printHtmlAndSavePdf(html, fileName)
            }
        }
    }
    
}
