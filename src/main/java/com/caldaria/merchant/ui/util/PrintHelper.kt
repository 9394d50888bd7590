/*
 * Acts as the print facade for one Activity. Order and delivery-note calls go straight to
 * OrderPrintService and DeliveryNotePrintService. Product lists and customer statistics are
 * assembled here instead. The product-list methods share buildProductListPrintPayload, which
 * resolves the PDF print settings, derives the effective config and builds HTML on the IO
 * dispatcher. Printing, PDF export and sharing then run on the Main dispatcher through PrintUtil.
 * Customer statistics catch any exception and show it in a toast rather than passing it on.
 */
package com.caldaria.merchant.ui.util

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打印辅助类 - 处理打印相关的业务逻辑
 */
class PrintHelper(private val activity: Activity) {

    /**
     * All three collaborators are created once per helper from the same activity, so every call on
     * this helper works against that activity.
     */
    private val orderPrintService = OrderPrintService(activity)
    private val deliveryNotePrintService = DeliveryNotePrintService(activity)
    private val printUtil = PrintUtil(activity)

    /**
     * 打印单个订单。Without a paper format the one saved in print settings applies.
     */
    suspend fun printOrder(
        order: Order,
        paperFormat: PrintPaperFormat? = null
    ) {
        orderPrintService.printOrder(order, paperFormat)
    }

    /**
     * HarmonyOS 专用打印入口。
     */
    suspend fun printOrderForHarmony(
        order: Order,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4
    ) {
        // This entry defaults to A4, whereas printOrder passes null when no format is given.
        orderPrintService.printOrderForHarmony(order, paperFormat)
    }

    suspend fun printOrderAndSavePdf(order: Order) {
        orderPrintService.printOrderAndSavePdf(order)
    }

    suspend fun shareOrderPdf(order: Order, targetPackage: String? = null): Boolean {
        return orderPrintService.shareOrderPdf(order, targetPackage)
    }

    suspend fun saveOrderPdf(order: Order, destinationUri: Uri): Boolean {
        return orderPrintService.saveOrderPdf(order, destinationUri)
    }

    suspend fun printMultipleOrders(orders: List<Order>) {
        orderPrintService.printMultipleOrders(orders)
    }

    suspend fun printMultipleOrdersAndSavePdf(orders: List<Order>) {
        orderPrintService.printMultipleOrdersAndSavePdf(orders)
    }

    suspend fun printMultipleOrdersSeparate(orders: List<Order>) {
        orderPrintService.printMultipleOrdersSeparate(orders)
    }

    suspend fun printMultipleOrdersSeparateAndSavePdf(orders: List<Order>) {
        orderPrintService.printMultipleOrdersSeparateAndSavePdf(orders)
    }

    suspend fun printDeliveryNote(
        deliveryBatch: DeliveryBatch,
        items: List<DeliveryItem>,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4
    ) {
        // The paper format defaults to A4 here rather than null, so callers that omit it always
        // get A4 from this layer.
        deliveryNotePrintService.printDeliveryNote(deliveryBatch, items, paperFormat)
    }

    suspend fun printDeliveryNoteAndSavePdf(deliveryBatch: DeliveryBatch, items: List<DeliveryItem>) {
        deliveryNotePrintService.printDeliveryNoteAndSavePdf(deliveryBatch, items)
    }

    suspend fun printDeliveryNotes(orders: List<Order>) {
        deliveryNotePrintService.printDeliveryNotes(orders)
    }

    suspend fun printDeliveryNotesAndSavePdf(orders: List<Order>) {
        deliveryNotePrintService.printDeliveryNotesAndSavePdf(orders)
    }

    suspend fun printMergedDeliveryNotes(orders: List<Order>) {
        deliveryNotePrintService.printMergedDeliveryNotes(orders)
    }

    suspend fun printMergedDeliveryNotesAndSavePdf(orders: List<Order>) {
        deliveryNotePrintService.printMergedDeliveryNotesAndSavePdf(orders)
    }

    suspend fun printProductList(
        products: List<Product>,
        title: String = appString(R.string.auto_l10n_24e46854a12e),
        largeImageLayout: Boolean? = null
    ) {
        // The payload is built before switching to Main, because buildProductListPrintPayload does
        // its own switch to IO for HTML generation.
        val payload = buildProductListPrintPayload(products, title, largeImageLayout)
        // The paper format comes from the resolved config, which was read with forPdf = true, so
        // paper printing uses the PDF-side settings.
        withContext(Dispatchers.Main) {
            printUtil.printHtml(
                payload.html,
                title,
                paperFormat = payload.config.paperFormat
            )
        }
    }

    suspend fun printProductListAndSavePdf(products: List<Product>, title: String = appString(R.string.auto_l10n_24e46854a12e)) {
        // No largeImageLayout is passed, so the saved layout setting applies. printHtmlAndSavePdf
        // also receives no paper format from the config.
        val payload = buildProductListPrintPayload(products, title)
        withContext(Dispatchers.Main) {
            printUtil.printHtmlAndSavePdf(payload.html, title)
        }
    }

    suspend fun shareProductListPdf(
        products: List<Product>,
        title: String = appString(R.string.auto_l10n_24e46854a12e),
        targetPackage: String? = null,
        largeImageLayout: Boolean? = null
    ): Boolean {
        val payload = buildProductListPrintPayload(products, title, largeImageLayout)
        // Export runs on Main and returns the file handed to sharing below. The PDF quality is
        // taken from the resolved PDF settings.
        val pdfFile = withContext(Dispatchers.Main) {
            printUtil.exportHtmlToPdfFile(
                htmlContent = payload.html,
                jobName = title,
                folderName = "product_list_share_pdf",
                paperFormat = payload.config.paperFormat,
                quality = payload.config.pdf.quality
            )
        }
        // System share is used as a fallback only when a non-blank package is given. For example,
        // targetPackage = null gives fallbackToSystemShare = false, while "x" gives true.
        return withContext(Dispatchers.Main) {
            printUtil.sharePdfFile(
                pdfFile = pdfFile,
                shareTitle = "分享商品清单PDF",
                targetPackage = targetPackage,
                fallbackToSystemShare = !targetPackage.isNullOrBlank()
            )
        }
    }

    private suspend fun buildProductListPrintPayload(
        products: List<Product>,
        title: String,
        largeImageLayout: Boolean? = null
    ): ProductListPrintPayload {
        // The base config is always read with forPdf = true. It is then narrowed: images stay on
        // only if both flags are true, so showProductImages true with includeProductImages false
        // hides them. A non-null largeImageLayout overrides the saved layout, and a null one keeps
        // it. pdf.color false forces MONOCHROME, otherwise BRAND.
        val baseConfig = PrintSettingsRepository.resolveOrderPrintConfig(activity, forPdf = true)
        // 商品图片仅在内容设置与 PDF 设置都开启时显示
        val config = baseConfig.copy(
            content = baseConfig.content.copy(
                showProductImages = baseConfig.content.showProductImages && baseConfig.pdf.includeProductImages
            ),
            pdf = baseConfig.pdf.copy(
                productListLargeImageLayout = largeImageLayout ?: baseConfig.pdf.productListLargeImageLayout
            ),
            paperProfile = baseConfig.paperProfile.copy(
                colorMode = if (baseConfig.pdf.color) PrintColorMode.BRAND else PrintColorMode.MONOCHROME
            )
        )
        // HTML generation runs off the main thread and receives both the paper format and the
        // whole derived config.
        val html = withContext(Dispatchers.IO) {
            HtmlBuilder(activity).buildProductListHtml(products, title, config.paperFormat, config)
        }
        return ProductListPrintPayload(html = html, config = config)
    }

    /**
     * Keeps the HTML together with the config it was built from, so callers can reuse the paper
     * format and PDF quality without resolving the settings again.
     */
    private data class ProductListPrintPayload(
        val html: String,
        val config: ResolvedPrintConfig
    )

    suspend fun printRemainingDeliveryItems(orders: List<Order>) {
        deliveryNotePrintService.printRemainingDeliveryItems(orders)
    }

    suspend fun printRemainingDeliveryItemsAndSavePdf(orders: List<Order>) {
        deliveryNotePrintService.printRemainingDeliveryItemsAndSavePdf(orders)
    }

    /**
     * 打印客户统计报表
     * @param customer 客户信息
     * @param orders 客户的所有订单列表
     * @param filterDesc 筛选描述
     * @param showProductImages 是否显示商品图片
     * @param showOrderDetail 是否显示单据详情
     * @param showDeliveryDetail 是否显示配货明细
     */
    suspend fun printCustomerStatistics(
        customer: Customer,
        orders: List<Order>,
        filterDesc: String = "全部",
        showProductImages: Boolean = true,
        showOrderDetail: Boolean = true,
        showDeliveryDetail: Boolean = true
    ) {
        // Any Exception from HTML generation or printing is logged and shown as a toast, and the
        // method then returns normally. Because CancellationException is an Exception,
        // cancellation is swallowed here as well.
        try {
            Log.d("PrintHelper", "★ 开始生成客户统计HTML，客户: ${customer.name}, 订单数: ${orders.size}")
            val htmlContent = withContext(Dispatchers.IO) {
                val htmlBuilder = HtmlBuilder(activity)
                // Unlike the product list, this resolves the config without forPdf and passes it
                // unchanged; the image and detail switches come from the parameters.
                val printConfig = PrintSettingsRepository.resolveOrderPrintConfig(activity)
                htmlBuilder.buildCustomerStatisticsHtml(
                    customer, orders, filterDesc,
                    showProductImages, showOrderDetail, showDeliveryDetail, printConfig
                )
            }
            Log.d("PrintHelper", "★ HTML生成完成，长度: ${htmlContent.length}")
            withContext(Dispatchers.Main) {
                Log.d("PrintHelper", "★ 开始调用printHtml")
                // The job name is the prefix plus the customer name. No paper format is passed, so
                // PrintUtil's default applies.
                printUtil.printHtml(htmlContent, "客户统计_${customer.name}")
                Log.d("PrintHelper", "★ printHtml调用完成")
            }
        } catch (e: Exception) {
            Log.e("PrintHelper", "★ 客户统计打印异常: ${e.message}", e)
            // The toast is shown on Main because Toast must be created on a thread with a Looper;
            // the message includes e.message, which may be null.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, appString(R.string.auto_l10n_b2100badf5ff, e.message), Toast.LENGTH_LONG).show()
            }
        }
    }
}
