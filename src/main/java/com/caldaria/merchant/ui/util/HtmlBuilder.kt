/*
 * Turns orders, delivery batches, product lists and customer histories into self-contained HTML
 * strings for printing, PDF export or a preview in a WebView. The public builders read model
 * objects and repository lookups, format money and quantities, and join large string templates.
 * Images (QR codes, drawables, product photos, signatures, proof photos) are inlined as base64
 * data URIs, so the finished page needs no further loading. When a ResolvedPrintConfig is given,
 * applyPrintConfig edits the finished document by adding a style block, shrinking colspans and
 * inserting a seal image. Image loading can block on network and file I/O on the calling thread.
 */
package com.caldaria.merchant.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.StrictMode
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.brandProductName
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.effectiveReceivableAmount
import com.caldaria.merchant.data.model.getAvailableStock
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.settings.InventoryDisplaySettings
import com.caldaria.merchant.utils.appString
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds only the Context and a lazily built placeholder, so one instance can serve many builds.
 * Every builder returns a new string and does not keep per-document state. Any builder that shows
 * product or proof images may open network connections on the caller's thread through
 * loadFromNetwork, which lifts the StrictMode network ban only while the request runs.
 */
class HtmlBuilder(private val context: Context) {
    private val TAG = "HtmlBuilder"

    companion object {
        /**
         * Base of the link encoded in order QR codes. generateQrCodeBase64 adds a slash and the
         * raw order id to it, so the id is not URL-encoded.
         */
        private const val ORDER_VIEW_BASE = "https://orders.example/order"
    }

    // 占位图：使用本地 SVG Base64 数据，无需网络请求
    private val PLACEHOLDER_IMG = "data:image/svg+xml;base64," +
        "PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIxMDAiIGhlaWdodD0iMTAwIiB2aWV3Qm94PSIwIDAgMTAwIDEwMCI+" +
        "PHJlY3Qgd2lkdGg9IjEwMCIgaGVpZ2h0PSIxMDAiIGZpbGw9IiNmZmZmZmYiIGZpbGwtb3BhY2l0eT0iMCIvPjx0ZXh0IHg9IjUwJSIgeT0iNTAlIiBkb21pbmFudC1iYXNlbGluZT0ibWlkZGxlIiB0ZXh0LWFuY2hvcj0ibWlkZGxlIiBmb250LWZhbWlseT0iQXJpYWwiIGZvbnQtc2l6ZT0iMTQiIGZpbGw9IiMzMzMzMzMiPuWVhuWTgeWbvueJhzwvdGV4dD48L3N2Zz4="

    // 有图商品的兜底图：优先使用现货库存图，如果缺失则回到占位图。
    private val PRODUCT_PLACEHOLDER_IMG by lazy {
        // Worked out once, on first use, by encoding a bundled drawable as PNG. If that drawable
        // cannot be decoded, generateDrawableBase64 returns "", and ifBlank falls back to the
        // generic SVG placeholder. Product image paths use this value, while loadImageAsBase64
        // returns PLACEHOLDER_IMG, which callers compare against to detect a failed load.
        generateDrawableBase64(R.drawable.heji_spot_inventory).ifBlank { PLACEHOLDER_IMG }
    }

    /**
     * 生成订单二维码的Base64图片
     * 扫描后可打开订单链接
     */
    private fun generateQrCodeBase64(orderId: String): String {
        // Any ZXing or bitmap failure is caught and turned into "", which both callers treat as
        // "no QR code available" rather than as an error.
        return try {
            val url = "$ORDER_VIEW_BASE/$orderId"
            // Error correction level M lets a scanner still read a slightly smudged print. A
            // margin of 1 module keeps the quiet zone small so the code fills most of the 120 px
            // square.
            val hints = hashMapOf<EncodeHintType, Any>(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            // The matrix is asked for at exactly 120 × 120, so bitMatrix.get(x, y) can be read for
            // every pixel of the bitmap below with no scaling step.
            val bitMatrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 120, 120, hints)
            val bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.RGB_565)
            // Copies the matrix into the bitmap one pixel at a time: set modules become opaque
            // black and unset ones opaque white. RGB_565 is enough because only these two colours
            // occur.
            for (x in 0 until 120) {
                for (y in 0 until 120) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so module edges stay sharp. The quality value 100 has no effect on
            // PNG output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            // Logs and returns an empty string instead of throwing, so a bad id can never stop the
            // whole document from rendering.
            Log.e(TAG, "生成二维码失败: ${e.message}", e)
            ""
        }
    }

    private fun buildQrCodeHtml(orderId: String): String {
        val qrBase64 = generateQrCodeBase64(orderId)
        // An empty result means QR generation failed, and the whole table is left out rather than
        // rendered with a broken image.
        if (qrBase64.isEmpty()) return ""
        return """
            <table class="qr-table">
                <tr>
                    <td class="qr-image-cell">
                        <img src="$qrBase64" class="qr-image" alt="${appString(R.string.auto_l10n_a6f09c5d21d8)}" />
                    </td>
                    <td class="qr-text-cell">
                        <div class="qr-title">${appString(R.string.auto_l10n_61c944a9d5e6)}</div>
                        <div class="qr-desc">${appString(R.string.auto_l10n_5d56b5c69511)}</div>
                    </td>
                </tr>
            </table>
        """.trimIndent()
    }

    private fun generateHejiLogoBase64(): String {
        // Thin wrapper kept so every template gets its logo the same way. It returns "" when the
        // drawable cannot be decoded, and each caller then shows a text fallback.
        return generateDrawableBase64(R.drawable.heji_official_logo)
    }

    private fun generateDrawableBase64(drawableRes: Int): String {
        return try {
            // decodeResource returns null for resources it cannot decode as a bitmap, such as some
            // vector drawables. That case returns "" early, just like the exception path.
            val bitmap = BitmapFactory.decodeResource(context.resources, drawableRes) ?: return ""
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "读取打印图标失败: ${e.message}", e)
            ""
        }
    }

    fun buildOrderHtml(order: Order, paperFormat: PrintPaperFormat = PrintPaperFormat.A4, storeInfo: PrintStoreInfo? = null, config: ResolvedPrintConfig? = null): String {
        // The paper format's templateKind alone chooses the layout; storeInfo is passed through to
        // every template, and config is not used until the page is finished.
        val baseHtml = when (paperFormat.templateKind) {
            PrintTemplateKind.STANDARD -> buildStandardOrderHtml(order, paperFormat, storeInfo)
            PrintTemplateKind.DOT_MATRIX -> buildDotMatrixOrderHtml(order, paperFormat, storeInfo)
            PrintTemplateKind.SYSTEM_RECEIPT -> buildSystemReceiptOrderHtml(order, paperFormat, storeInfo)
        }
        // Without a config the template's own page settings and visibility stand as built. With
        // one, the settings are added to the finished HTML as extra CSS.
        return if (config == null) baseHtml else applyPrintConfig(baseHtml, paperFormat, config) ?: baseHtml
    }

    private fun applyPrintConfig(html: String, paperFormat: PrintPaperFormat, config: ResolvedPrintConfig): String? {
        // paperProfile supplies geometry (margins, density, image size, colour) and content
        // supplies the visibility switches, which become CSS rules below.
        val profile = config.paperProfile
        val content = config.content
        // The factor multiplies the 6 px base cell padding in the injected CSS: COMPACT gives
        // about 5.3 px and COMFORTABLE about 6.8 px above and below each cell.
        val densityScale = when (profile.density) {
            PrintDensity.COMPACT -> 0.88
            PrintDensity.STANDARD -> 1.0
            PrintDensity.COMFORTABLE -> 1.14
        }
        // Scales the paper format's own product image size instead of replacing it, so A4 and A5
        // keep their relative proportions.
        val imageScale = when (profile.imageSize) {
            PrintImageSize.SMALL -> 0.78
            PrintImageSize.MEDIUM -> 1.0
            PrintImageSize.LARGE -> 1.28
        }
        // Example: a format with productImageMm = 10 and SMALL images gives 10 × 0.78 = 7.8 mm.
        // The 6 mm floor keeps very small formats from shrinking thumbnails past the point where
        // they can be read.
        val imageMm = (paperFormat.productImageMm * imageScale).coerceAtLeast(6.0)
        // loadImageAsBase64 returns PLACEHOLDER_IMG on any failure. Comparing against it keeps a
        // failed seal load from printing the placeholder graphic where the seal belongs.
        val sealImage = if (content.showElectronicSeal) loadImageAsBase64(content.electronicSealImageUri).takeIf { it != PLACEHOLDER_IMG } else null
        // Each switch that is off becomes a display:none rule for a class the templates put on the
        // matching cells. !important lets these rules win over the templates' own inline and class
        // styles.
        val settingsCss = buildString {
            if (!content.showStoreName) append(".store-name{display:none!important;}")
            if (!content.showStorePhone) append(".store-phone{display:none!important;}")
            if (!content.showStoreAddress) append(".store-address{display:none!important;}")
            if (!content.showCustomerName) append(".customer-name{display:none!important;}")
            if (!content.showCustomerPhone) append(".customer-phone{display:none!important;}")
            if (!content.showCustomerAddress) append(".customer-address{display:none!important;}")
            if (!content.showOrderDate) append(".order-date{display:none!important;}")
            if (!content.showQrCode) append(".top-qr{display:none!important;}")
            if (!content.showProductImages) append(".product-image-cell{display:none!important;}")
            if (!content.showRemarks) append(".print-remarks{display:none!important;}")
            // The signature table has two cells: the first is the merchant's and the last the
            // customer's, so they can be hidden one at a time.
            if (!content.showSalesSignature) append(".signature-table td:first-child{display:none!important;}")
            if (!content.showCustomerSignature) append(".signature-table td:last-child{display:none!important;}")
            // When both signature cells are hidden, the table itself is also hidden so its margins
            // and border spacing do not leave an empty band.
            if (!content.showSalesSignature && !content.showCustomerSignature) append(".signature-table{display:none!important;}")
            if (!content.showSignatureDate) append(".signature-date-row{display:none!important;}")
            if (!content.showFooter) append(".footer{display:none!important;}")
            if (!content.showPrintTime) append(".print-time{display:none!important;}")
            if (!content.showOrderStatus) append(".status-line{display:none!important;}")
            // Column positions differ between tables. Order tables are sequence, image, name,
            // quantity, unit price, subtotal, so the price is child 5. The product list table has
            // no quantity column, so its price is child 4, and :not(.product-list-table) keeps the
            // two rules apart.
            if (!content.showUnitPrice) append(".product-table:not(.product-list-table) th:nth-child(5),.product-table:not(.product-list-table) td:nth-child(5),.product-list-table th:nth-child(4),.product-list-table td:nth-child(4){display:none!important;}")
            // Only order tables have a subtotal in column 6. Product list tables are excluded
            // because their sixth column is stock.
            if (!content.showItemSubtotal) append(".product-table:not(.product-list-table) th:nth-child(6),.product-table:not(.product-list-table) td:nth-child(6){display:none!important;}")
        }
        // The @page rule replaces the template's uniform margin with the profile's four margins.
        // The @media screen padding turns millimetres into CSS pixels at 3.78 px per mm (96 px per
        // 25.4 mm), so a 10 mm margin becomes 37.8 px in an on-screen preview.
        val css = """
            <style id="heji-print-settings">
                @page { size:${paperFormat.cssPageSize}; margin:${profile.marginTopMm}mm ${profile.marginRightMm}mm ${profile.marginBottomMm}mm ${profile.marginLeftMm}mm; }
                body { font-size:${profile.fontScalePercent}% !important; }
                th,td { padding-top:calc(6px * $densityScale) !important; padding-bottom:calc(6px * $densityScale) !important; }
                .product-image { width:${imageMm}mm !important; height:${imageMm}mm !important; }
                .electronic-seal { display:block; width:${if (paperFormat == PrintPaperFormat.A5) "22mm" else "28mm"}; height:${if (paperFormat == PrintPaperFormat.A5) "14mm" else "18mm"}; object-fit:contain; margin:-2mm auto 0; mix-blend-mode:multiply; }
                ${if (profile.repeatTableHeader) "thead{display:table-header-group!important;}" else "thead{display:table-row-group!important;}"}
                ${if (profile.colorMode == PrintColorMode.MONOCHROME) "body{-webkit-filter:grayscale(1);filter:grayscale(1);}" else ""}
                @media screen { body { padding:${profile.marginTopMm * 3.78}px ${profile.marginRightMm * 3.78}px ${profile.marginBottomMm * 3.78}px ${profile.marginLeftMm * 3.78}px !important; } }
                $settingsCss
            </style>
        """.trimIndent()
        // With images hidden, each table loses one visible column, so total-row colspans shrink by
        // one. 5 becomes 4 before 6 becomes 5; in the other order, a 6 would first become 5 and
        // then wrongly become 4.
        var output = (if (content.showProductImages) html else {
            html.replace("colspan=\"5\"", "colspan=\"4\"").replace("colspan=\"6\"", "colspan=\"5\"")
        }).replace("</head>", "$css</head>")
        // The seal is only placed when showElectronicSeal is on and the image loaded successfully.
        if (sealImage != null) {
            val seal = "<img class=\"electronic-seal\" src=\"$sealImage\" alt=\"electronic seal\" />"
            // The standard order template has an empty merchant signature box with this exact
            // markup. replaceFirst fills that box so the seal overlaps the merchant signature
            // area.
            output = if (output.contains("<div class=\"signature-space merchant-signature-space\"></div>")) {
                output.replaceFirst("<div class=\"signature-space merchant-signature-space\"></div>", "<div class=\"signature-space merchant-signature-space\">$seal</div>")
            } else {
                // Templates without that box, such as dot-matrix, receipt or product list pages,
                // get the seal right-aligned at the very end of the body instead.
                output.replace("</body>", "<div style=\"text-align:right\">$seal</div></body>")
            }
        }
        return output
    }



    /**
     * 生成HTML格式（支持打印和PDF生成）
     * @param paperFormat 纸张格式（A4 或 A5）
     * @param storeInfo 商户信息，为null时店铺名取自订单，电话和地址显示未填写
     */
    private fun buildStandardOrderHtml(order: Order, paperFormat: PrintPaperFormat, storeInfo: PrintStoreInfo?): String {
        // The print time uses the current clock. The order date reads only the order's createdAt,
        // formatted with date-only precision.
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        val orderDateFormat = java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.getDefault())
        val printTimeStr = dateFormat.format(java.util.Date())
        val orderDateStr = orderDateFormat.format(java.util.Date(order.createdAt))
        // Printable body height in CSS pixels, used by the page script to spot documents longer
        // than one page. For A4 with a 10 mm margin: (297 − 20) × 3.78 = 1047.06 px. Other formats
        // give 0.0, so any content marks them multipage.
        val printBodyHeightPx = when (paperFormat) {
            PrintPaperFormat.A4 -> (297 - paperFormat.marginMm * 2) * 3.78
            PrintPaperFormat.A5 -> (210 - paperFormat.marginMm * 2) * 3.78
            else -> 0.0
        }
        // 状态标签
        val statusLabel = order.status.displayName
        val paymentLabel = order.paymentMethod.displayName
        // Uses outstandingAmount first, so a fully settled order reads as paid even if
        // effectivePaidAmount is zero. Otherwise any positive payment means partly paid and none
        // means unpaid.
        val paidLabel = when {
            order.outstandingAmount() <= 0.0 -> "已付款"
            order.effectivePaidAmount() > 0.0 -> "部分付款"
            else -> "未付款"
        }
        
        // 优先使用传入的商户信息，店铺名为空时回退到订单中的店铺名
        val storeName = storeInfo?.name?.takeIf { it.isNotBlank() }
            ?: order.storeName?.takeIf { it.isNotBlank() }
            ?: "店铺名称未设置"
        // Blank strings count as missing. The store name falls back from storeInfo to the order's
        // own store name and then to a fixed text, while phone and address fall back straight to a
        // "not filled in" label.
        val storePhone = storeInfo?.phone?.takeIf { it.isNotBlank() } ?: "未填写"
        val storeAddress = storeInfo?.address?.takeIf { it.isNotBlank() } ?: "未填写"
        
        // 品牌Logo（Base64）
        val hejiLogoBase64 = generateHejiLogoBase64()
        // 客户签名：取最近签收的、带签名图片的配送批次
        val latestSignedBatch = order.deliveryBatches
            .filter { !it.signatureImageUrl.isNullOrBlank() }
            .maxByOrNull { batch ->
                batch.signatureSignedAt ?: batch.actualDeliveryTime?.toEpochMilli() ?: 0L
            }
        // The signature comes from the batch with the latest signatureSignedAt, falling back to
        // actualDeliveryTime and then 0, among batches that have a non-blank signature URL. A
        // failed load yields the placeholder, which is dropped, so the box stays empty.
        val customerSignatureBase64 = latestSignedBatch?.signatureImageUrl
            ?.let { loadImageAsBase64(it) }
            ?.takeIf { it != PLACEHOLDER_IMG }
        // An empty string here leaves the customer signature box blank. applyPrintConfig does not
        // search for this box, so the seal never lands in it.
        val customerSignatureImgHtml = customerSignatureBase64?.let {
            "<img class=\"customer-signature-image\" src=\"$it\" alt=\"customer signature\" />"
        } ?: ""
        // When the logo drawable cannot be encoded, a localized text badge styled like the logo
        // takes its place, so the header grid keeps its three columns.
        val hejiLogoImg = if (hejiLogoBase64.isNotBlank()) {
            "<img src=\"$hejiLogoBase64\" class=\"heji-logo\" alt=\"禾记\" />"
        } else {
            "<span class=\"heji-logo-fallback\">${appString(R.string.auto_l10n_2c8cfde621ae)}</span>"
        }
        // 二维码（用于顶部）
        val qrCodeImg = generateQrCodeBase64(order.id)
        // The failure branch still renders a bordered box of the same width, so the centred title
        // does not shift when QR generation fails.
        val topQrCodeImg = if (qrCodeImg.isNotBlank()) {
            """
            <div class="top-qr">
                <img src="$qrCodeImg" class="top-qr-image" alt="${appString(R.string.auto_l10n_2e7cbbc05bbe)}" />
                <div>${appString(R.string.auto_l10n_cc00c8c87660)}</div>
            </div>
            """.trimIndent()
        } else {
            "<div class=\"top-qr top-qr-empty\">${appString(R.string.auto_l10n_5a66ca62d678)}</div>"
        }
        
        // 商品列表（带图片，所有商品都显示）
        // 原单金额：订单商品小计之和
        val originalSubTotal = order.items.sumOf { it.subTotal }

        // Restock items from every record are flattened into one list, since totals and the
        // summary card treat all restocks as one amount.
        val allRestockItems = mutableListOf<RestockItem>()
        order.restockRecords.forEach { record: RestockRecord ->
            allRestockItems.addAll(record.items)
        }
        val hasRestock = allRestockItems.isNotEmpty()
        // Only records that actually contain items count; a return record with no items does not
        // switch the page to net pricing.
        val hasReturnItems = order.returnRecords.any { it.items.isNotEmpty() }
        // When anything was restocked or returned, the main total is labelled as the original
        // amount and the summary card with the adjusted total is shown.
        val isNetPricing = hasRestock || hasReturnItems
        val displayTotalLabel = if (isNetPricing) "原单金额" else "订单合计金额"

        // Restock lines carry their own price, so their value is price × quantity, not a lookup in
        // the order items.
        val restockTotal = allRestockItems.sumOf { it.price * it.quantity }
        val restockTotalCount = allRestockItems.sumOf { it.quantity }

        // Return items only hold an orderItemId, so their price is looked up on the original order
        // line.
        val orderItemById = order.items.associateBy { it.id }
        // A return whose order line is missing counts at price 0.0, which lowers the return total
        // instead of throwing.
        val returnTotal = order.returnRecords.sumOf { record: ReturnRecord ->
            record.items.sumOf { returnItem: ReturnItem ->
                val orderItem = orderItemById[returnItem.orderItemId]
                (orderItem?.price ?: 0.0) * returnItem.quantity
            }
        }

        // Example: original 500.00, restocks 60.00, returns 36.00 gives 500 + 60 − 36 = 524.00. No
        // clamping is done, so large returns can make the result negative.
        val adjustedTotal = originalSubTotal + restockTotal - returnTotal
        
        // One row per order item, numbered from 1 in list order. The image column carries
        // product-image-cell so applyPrintConfig can hide it.
        val itemsHtml = buildString {
            order.items.forEachIndexed { index, item ->
                val itemNum = index + 1
                // 获取商品图片
                val product = ProductRepository.getProductById(item.productId)
                // A product missing from ProductRepository, or one whose images all fail, gets the
                // product placeholder, so every row still has an image of the same size.
                val productImageBase64 = product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG
                val imgHtml = """<img src="$productImageBase64" class="product-image" />"""
                // Display names are escaped before they go into the cell, since product names are
                // free text.
                val displayName = escapeHtml(item.printDisplayName())
                
                // 薄膜公斤特殊处理：14公斤=1卷
                if (item.productName.contains("薄膜", ignoreCase = true) && item.unit.equals("公斤", ignoreCase = true)) {
                    // Film sold by the kilogram also shows roll count at 14 kg per roll. For
                    // example 35 kg gives 35 / 14 = 2.50 rolls. Both the name and unit matches
                    // ignore case.
                    val rollCount = item.quantity / 14.0
                    val rollText = String.format("%.2f", rollCount)
                    val rollUnit = appString(R.string.auto_l10n_cbda8a27f194)
                    append("""
                        <tr>
                            <td>${itemNum}</td>
                            <td class="product-image-cell" style="text-align:center;">$imgHtml</td>
                            <td>$displayName</td>
                            <td>${formatStandardQuantity(item.quantity)} ${escapeHtml(item.unit)}（${rollText} $rollUnit</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent())
                } else {
                    // Same six cells as the film row, without the roll conversion, so both
                    // branches line up under one header.
                    append("""
                        <tr>
                            <td>${itemNum}</td>
                            <td class="product-image-cell" style="text-align:center;">$imgHtml</td>
                            <td>$displayName</td>
                            <td>${formatStandardQuantity(item.quantity)} ${escapeHtml(item.unit)}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent())
                }
            }
            // 如果没有商品，显示空状态
            if (order.items.isEmpty()) {
                // With no items, a localized placeholder from appString is added in place of any
                // rows.
                append(appString(R.string.auto_l10n_ce9fa54cdd42))
            }
        }
        
        // 金额汇总卡片（有补货或退货时显示）
        val summaryHtml = if (isNetPricing) {
            """
            <div class="summary-card">
                <div class="summary-title">${appString(R.string.auto_l10n_7980c18d27ff)}</div>
                <table class="summary-table">
                    <tr>
                        <td class="summary-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_cc4a54a022ab)}</div>
                            <div class="stat-value">¥${String.format("%.2f", originalSubTotal)}</div>
                        </td>
                        <td class="summary-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_22beeebf3882)}</div>
                            <div class="stat-value">¥${String.format("%.2f", restockTotal)}</div>
                            <div class="stat-sub">${appString(R.string.auto_l10n_6a879b20d86e)}${formatStandardQuantity(restockTotalCount)}</div>
                        </td>
                        <td class="summary-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_2a8998377813)}</div>
                            <div class="stat-value">- ¥${String.format("%.2f", returnTotal)}</div>
                        </td>
                        <td class="summary-cell summary-total-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_6ab6b94b73ff)}</div>
                            <div class="stat-value">¥${String.format("%.2f", adjustedTotal)}</div>
                        </td>
                    </tr>
                </table>
            </div>
            """.trimIndent()
        } else {
            ""
        }
        
        // 补货明细（与订单商品表样式一致）
        val orderItemIdToProductId = order.items.associateBy({ it.id }, { it.productId })
        // Builds nothing unless at least one restock item exists. The list is rebuilt here from
        // the same records, so it holds the same items as the earlier allRestockItems.
        val restockHtml = buildString {
            val allRestockItems = mutableListOf<RestockItem>()
            order.restockRecords.forEach { record: RestockRecord ->
                allRestockItems.addAll(record.items)
            }
            if (allRestockItems.isNotEmpty()) {
                // Restock rows are numbered from 1 again, apart from the order items table.
                val restockRowsHtml = allRestockItems.mapIndexed { index, item ->
                    val itemNum = index + 1
                    val amount = item.price * item.quantity
                    // Restock items point at an order line. The product, and so the image, comes
                    // from that line's productId; if the line is missing the product placeholder
                    // is used.
                    val productId = orderItemIdToProductId[item.orderItemId]
                    val product = productId?.let { ProductRepository.getProductById(it) }
                    val productImageBase64 = product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG
                    val imgHtml = """<img src="$productImageBase64" class="product-image" />"""

                    // 薄膜特殊处理：14公斤=1卷
                    val qtyText = if (item.productName.contains("薄膜", ignoreCase = true) && item.unit.equals("公斤", ignoreCase = true)) {
                        // Same 14 kg per roll conversion as the order rows, with two decimals, so
                        // 21 kg shows as 1.50 rolls.
                        val rollCount = item.quantity / 14.0
                        val rollText = String.format("%.2f", rollCount)
                        "${formatStandardQuantity(item.quantity)} ${escapeHtml(item.unit)}（${rollText} 卷）"
                    } else {
                        "${formatStandardQuantity(item.quantity)} ${escapeHtml(item.unit)}"
                    }

                    """
                        <tr>
                            <td>${itemNum}</td>
                            <td class="product-image-cell" style="text-align:center;">$imgHtml</td>
                            <td>${escapeHtml(item.printDisplayName(order))}</td>
                            <td>${qtyText}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", amount)}</td>
                        </tr>
                    """.trimIndent()
                }.joinToString("\n")

                // 补货小计（放在补货明细列表之后）
                val restockSubtotal = allRestockItems.sumOf { it.price * it.quantity }
                
                // The restock table keeps the same six columns and product-image-cell class as the
                // main table, so colspan="5" on the subtotal row is also rewritten to 4 when
                // images are hidden.
                append("""
                    <h3 class="section-heading restock-heading">${appString(R.string.auto_l10n_01d4fe4175fc)}</h3>
                    <table>
                            <thead>
                                <tr>
                                    <th width="6%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                                    <th class="product-image-cell" width="10%">${appString(R.string.auto_l10n_be8da62ea113)}</th>
                                    <th width="34%">${appString(R.string.pe_product_name)}</th>
                                    <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                                    <th width="15%">${appString(R.string.pe_price)}</th>
                                    <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                                </tr>
                            </thead>
                            <tbody>
                                $restockRowsHtml
                                <tr>
                                    <td colspan="5" style="text-align:right;">${appString(R.string.auto_l10n_a8ea23642dd1)}</td>
                                    <td style="font-weight:bold;">¥${String.format("%.2f", restockSubtotal)}</td>
                                </tr>
                            </tbody>
                    </table>
                    """.trimIndent())
            }
        }

        // 构建退货明细（单独分区，按退货单逐单罗列）
        val returnHtml = buildString {
            // Records are listed oldest first by createdAt, whatever order the order stores them
            // in.
            val sortedReturnRecords = order.returnRecords
                .sortedBy { it.createdAt }

            // The heading is shown when any return record exists, even one with no items, unlike
            // the net-pricing test above, which needs items.
            if (order.returnRecords.isNotEmpty()) {
                append("""<h3 class="section-heading return-heading">退货明细</h3>""")

                val orderItemsMap = order.items.associateBy { it.id }
                // Same price lookup as returnTotal above: quantity × original line price, with 0.0
                // for unknown lines.
                val totalReturnRefund = sortedReturnRecords.sumOf { rec ->
                    rec.items.sumOf { it.quantity * (orderItemsMap[it.orderItemId]?.price ?: 0.0) }
                }

                // Each return record gets its own timestamp line and a five-column table with no
                // image column, so its colspan="4" is already right for the config rewrite to
                // leave alone.
                val returnRecordsHtml = sortedReturnRecords
                    .joinToString("") { returnRecord ->
                        val recordTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                            .format(Date(returnRecord.createdAt))

                        // Per-record refund total, shown in that table's footer row; the
                        // per-record totals add up to totalReturnRefund.
                        val recordTotalRefund = returnRecord.items.sumOf { ri ->
                            val price = orderItemsMap[ri.orderItemId]?.price ?: 0.0
                            ri.quantity * price
                        }

                        val recordItemsHtml = returnRecord.items
                            .mapIndexed { index, item ->
                                val itemNum = index + 1
                                // Looks up the unit price per row. Example: 3 units of a line
                                // priced 12.50 give a row subtotal of 37.50.
                                val price = orderItemsMap[item.orderItemId]?.price ?: 0.0
                                val subTotal = item.quantity * price
                                """
                        <tr>
                            <td>$itemNum</td>
                            <td>${escapeHtml(item.printDisplayName(order))}</td>
                            <td>${formatStandardQuantity(item.quantity)} ${escapeHtml(item.unit)}</td>
                            <td>¥${String.format("%.2f", price)}</td>
                            <td>¥${String.format("%.2f", subTotal)}</td>
                        </tr>
                        """.trimIndent()
                            }
                            .joinToString("\n")

                        """
                        <div style="font-size:13px;margin:6px 0;">${appString(R.string.auto_l10n_4fff37e0d6ca)}$recordTime</div>
                        <table>
                            <thead>
                                <tr>
                                    <th width="8%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                                    <th width="42%">${appString(R.string.pe_product_name)}</th>
                                    <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                                    <th width="15%">${appString(R.string.pe_price)}</th>
                                    <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                                </tr>
                            </thead>
                            <tbody>
                                $recordItemsHtml
                                <tr>
                                    <td colspan="4" style="text-align:right;font-weight:bold;">${appString(R.string.auto_l10n_4d1a0419cb58)}</td>
                                    <td style="font-weight:bold;">¥${String.format("%.2f", recordTotalRefund)}</td>
                                </tr>
                            </tbody>
                        </table>
                        """.trimIndent()
                    }
                // Record tables are added in date order, and the overall refund line follows after
                // all of them.
                append(returnRecordsHtml)

                // The overall refund is passed to appString as a format argument, pre-formatted to
                // two decimals.
                append(appString(R.string.auto_l10n_17d906769c90, String.format("%.2f", totalReturnRefund)))
            }
        }
        // Page geometry (@page size and margin, fonts, QR and image sizes) comes from paperFormat.
        // A5 gets tighter spacing through inline conditionals. Class names such as store-name,
        // customer-phone and print-time here are the hooks that applyPrintConfig hides.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>${appString(R.string.auto_l10n_00e1d8cf5221)}</title>
                <style>
                    @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                    * { box-sizing: border-box; writing-mode: horizontal-tb !important; text-orientation: mixed !important; }
                    body { font-family: 'Microsoft YaHei', 'PingFang SC', 'Noto Sans SC', Arial, sans-serif; margin: 0; padding: 0; font-size: ${paperFormat.bodyFontPt}pt; line-height: ${if (paperFormat == PrintPaperFormat.A5) "1.42" else "1.5"}; color: #292621; background: #fff; }
                    .header { margin-bottom: ${if (paperFormat == PrintPaperFormat.A5) "6px" else "9px"}; break-inside: avoid; page-break-inside: avoid; }
                    .document-header { display: grid; grid-template-columns: ${paperFormat.qrCodeMm}mm 1fr ${paperFormat.qrCodeMm}mm; align-items: center; min-height: ${paperFormat.qrCodeMm}mm; column-gap: 3mm; }
                    .document-title { text-align: center; min-width: 0; }
                    .document-kicker { color: #7a7167; font-size: .72em; font-weight: 700; letter-spacing: .22em; margin-bottom: 2px; }
                    h2 { margin: 2px 0 6px; font-size: ${paperFormat.titleFontPt}pt; font-weight: 800; color: #211f1c; letter-spacing: .1em; font-family: 'STSong', 'Songti SC', 'Noto Serif SC', serif; }
                    .title-rule { height: 3px; border-top: 1px solid #282521; border-bottom: 1px solid #b8afa4; margin-top: 3px; }
                    .top-qr { width: ${paperFormat.qrCodeMm}mm; text-align: center; color: #5d5852; font-size: ${if (paperFormat == PrintPaperFormat.A5) "6.8pt" else "7.5pt"}; font-weight: 650; line-height: 1.15; }
                    .top-qr-image { display: block; width: ${paperFormat.qrCodeMm - 3}mm; height: ${paperFormat.qrCodeMm - 3}mm; margin: 0 auto 1px; }
                    .top-qr-empty { height: ${paperFormat.qrCodeMm}mm; border: 1px solid #c9c3bb; display: flex; align-items: center; justify-content: center; }
                    .top-brand { text-align: center; }
                    .top-brand .heji-logo { width: ${paperFormat.qrCodeMm - 4}mm; height: ${paperFormat.qrCodeMm - 4}mm; }
                    .top-brand-name { margin-top: 1px; color: #4f4942; font-size: ${if (paperFormat == PrintPaperFormat.A5) "7pt" else "8pt"}; font-weight: 800; letter-spacing: .18em; }
                    .info-table { width: 100%; border-collapse: collapse; table-layout: fixed; margin: 0 0 ${if (paperFormat == PrintPaperFormat.A5) "9px" else "12px"}; border: 1px solid #cfc9c1; }
                    .info-table td { padding: ${if (paperFormat == PrintPaperFormat.A5) "5px 7px" else "7px 9px"}; min-height: 25px; font-size: inherit; line-height: 1.42; background: #fff; border-color: #ded9d2; overflow-wrap: anywhere; }
                    .info-label { font-weight: 750; color: #59544e; white-space: nowrap; background: #f5f3f0 !important; padding-right: ${if (paperFormat == PrintPaperFormat.A5) "6px" else "9px"} !important; }
                    .info-label-content { display: inline-flex; align-items: center; gap: ${if (paperFormat == PrintPaperFormat.A5) "3px" else "5px"}; white-space: nowrap; }
                    .info-icon { width: ${if (paperFormat == PrintPaperFormat.A5) "4.2mm" else "4.8mm"}; height: ${if (paperFormat == PrintPaperFormat.A5) "4.2mm" else "4.8mm"}; object-fit: contain; flex: 0 0 auto; }
                    .status-line { color: #403c37; font-size: ${if (paperFormat == PrintPaperFormat.A5) "8pt" else "9.2pt"}; font-weight: 650; letter-spacing: .01em; background: #f5f3f0 !important; text-align: center; padding-top: 6px !important; padding-bottom: 6px !important; }
                    .status-divider { color: #a19a91; padding: 0 .7em; }
                    table { width: 100%; border-collapse: collapse; margin-bottom: ${if (paperFormat == PrintPaperFormat.A5) "8px" else "12px"}; }
                    th { background-color: #ece8e1; color: #302c27; text-align: left; padding: ${if (paperFormat == PrintPaperFormat.A5) "5px 4px" else "7px 6px"}; border: 1px solid #bdb4a8; font-size: inherit; font-weight: 750; }
                    td { padding: ${if (paperFormat == PrintPaperFormat.A5) "5px 4px" else "7px 6px"}; border: 1px solid #d8d1c8; font-size: inherit; vertical-align: top; word-break: normal; overflow-wrap: anywhere; }
                    .footer { margin-top: 15px; text-align: center; font-size: 12px; color: #625c55; }
                    .page-order-marker { display:none; position:fixed; right:0; bottom:0; padding:2mm 3mm; border:1px solid #bdb4a8; border-radius:4px; background:#fff; color:#4f4942; font-size:8pt; font-weight:700; letter-spacing:.04em; }
                    .brand-signature { display: inline-flex; align-items: center; justify-content: center; gap: 5px; font-weight: 750; color: #292621; letter-spacing: .08em; vertical-align: middle; }
                    .heji-logo { width: 5.5mm; height: 5.5mm; object-fit: contain; vertical-align: middle; }
                    .heji-logo-fallback { display: inline-flex; width: 5.5mm; height: 5.5mm; align-items: center; justify-content: center; border: 1px solid #8f795f; border-radius: 25%; font-size: 8pt; }
                    .signature-table { width: 100%; border-collapse: separate; border-spacing: ${if (paperFormat == PrintPaperFormat.A5) "8px" else "14px"} 0; margin-top: 16px; }
                    .signature-table td { width: 50%; border: none; padding: 0; vertical-align: top; }
                    .signature-card { height: ${if (paperFormat == PrintPaperFormat.A5) "18mm" else "23mm"}; border: 1px solid #bdb4a8; border-radius: 6px; padding: ${if (paperFormat == PrintPaperFormat.A5) "6px" else "8px 10px"}; background: #fff; }
                    .signature-title { font-size: .9em; font-weight: 700; color: #4f4942; letter-spacing: .04em; }
                    .signature-space { height: ${if (paperFormat == PrintPaperFormat.A5) "10mm" else "14mm"}; }
                    .customer-signature-image { display:block; width:100%; height:100%; object-fit:contain; }
                    .signature-date-row { margin-top: 5px; padding-top: 4px; border-top: 1px solid #d8d1c8; font-size: .82em; color: #625d57; text-align: right; letter-spacing: .04em; }
                    .section-heading { margin: 12px 0 6px; padding-left: 7px; border-left: 3px solid #96724a; color: #4b4034; font-size: 1.08em; }
                    .restock-heading { border-left-color: #96724a; }
                    .return-heading { border-left-color: #9a6252; color: #70483d; }
                    .summary-card { border: 1.5px solid #b9a991; border-radius: 8px; padding: ${if (paperFormat == PrintPaperFormat.A5) "6px 7px" else "9px 10px"}; background: #fbfaf7; margin: 10px 0; break-inside: avoid; page-break-inside: avoid; }
                    .summary-title { font-weight: bold; color: #5e4b35; margin-bottom: 6px; font-size: 1.08em; }
                    .summary-table { margin-bottom: 0; table-layout: fixed; }
                    .summary-table td { width: 25%; text-align: center; }
                    .summary-cell { border: 1px solid #ddd6cc; background: #f8f6f2; }
                    .summary-total-cell { background: #f0e9df; border-color: #c5b49e; }
                    .stat-label { color: #666; font-size: 12px; margin-bottom: 4px; }
                    .stat-value { font-size: 1.12em; font-weight: bold; margin-bottom: 2px; white-space: nowrap; }
                    .stat-sub { font-size: .82em; color: #667085; }
                    .product-image { display:block; margin:0 auto; width:${paperFormat.productImageMm}mm; height:${paperFormat.productImageMm}mm; object-fit:contain; }
                    .signature-table, .footer { break-inside: avoid; page-break-inside: avoid; }
                    tr { break-inside: avoid; page-break-inside: avoid; }
                    thead { display: table-header-group; }
                    tfoot { display: table-footer-group; }
                    img { max-width: 100%; vertical-align: middle; }
                    /* App ${appString(R.string.auto_l10n_582fe2a893b6)} PDF ${appString(R.string.auto_l10n_0e2d3a3c09c2)} WebView ${appString(R.string.auto_l10n_2d196ff91cab)} @page ${appString(R.string.auto_l10n_7d40cb1e5555)} A4 ${appString(R.string.auto_l10n_cc19896c94b0)} */
                    @media screen { body { width: ${if (paperFormat == PrintPaperFormat.A5) "559px" else "794px"}; padding: ${paperFormat.marginMm * 3.78}px; } }
                    @media print {
                        body { -webkit-print-color-adjust: exact; print-color-adjust: exact; }
                        body.is-multipage .page-order-marker { display:block; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <div class="document-header">
                        <div class="top-brand">${hejiLogoImg}<div class="top-brand-name">禾记</div></div>
                        <div class="document-title">
                            <div class="document-kicker">HEJI · SALES DOCUMENT</div>
                            <h2><span class="store-name">${escapeHtml(storeName)} </span>${appString(R.string.auto_l10n_00e1d8cf5221)}</h2>
                        </div>
                        $topQrCodeImg
                    </div>
                    <div class="title-rule"></div>
                </div>
                
                <table class="info-table">
                    <colgroup>
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "18%" else "15%"}">
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "32%" else "35%"}">
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "18%" else "15%"}">
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "32%" else "35%"}">
                    </colgroup>
                    <tr>
                        <td class="info-label">${infoLabel(R.drawable.heji_spot_orders, appString(R.string.edit_order_number))}</td>
                        <td>${escapeHtml(order.orderNumber)}</td>
                        <td class="info-label order-date">${infoLabel(R.drawable.heji_order_order_date, appString(R.string.auto_l10n_02f40a2c64dc))}</td>
                        <td class="order-date">$orderDateStr</td>
                    </tr>
                    <tr>
                        <td class="info-label customer-name">${infoLabel(R.drawable.heji_spot_customers, appString(R.string.home_quick_customer))}</td>
                        <td class="customer-name">${escapeHtml(order.customerName)}</td>
                        <td class="info-label customer-phone">${infoLabel(R.drawable.heji_utility_phone_brand, appString(R.string.mp_contact_phone))}</td>
                        <td class="customer-phone">${if (order.customerPhone.isNullOrBlank()) appString(R.string.auto_l10n_287a1d10348b) else escapeHtml(order.customerPhone)}</td>
                    </tr>
                    ${order.customerIdentityForPrint()?.let { identity ->
                        "<tr><td class=\"info-label\">${escapeHtml(context.getString(R.string.customer_identity_label))}</td><td colspan=\"3\">${escapeHtml(identity)}</td></tr>"
                    } ?: ""}
                    <tr class="customer-address">
                        <td class="info-label">${infoLabel(R.drawable.heji_utility_location, appString(R.string.auto_l10n_ddb93504658c))}</td>
                        <td colspan="3">${if (order.address.isNullOrBlank()) appString(R.string.auto_l10n_287a1d10348b) else escapeHtml(order.address)}</td>
                    </tr>
                    <tr>
                        <td class="info-label store-phone">${infoLabel(R.drawable.heji_settings_shop, appString(R.string.shop_phone))}</td>
                        <td class="store-phone">${escapeHtml(storePhone)}</td>
                        <td class="info-label print-time">${infoLabel(R.drawable.heji_utility_print, appString(R.string.auto_l10n_c6c8ea704ced))}</td>
                        <td class="print-time">$printTimeStr</td>
                    </tr>
                    <tr class="store-address">
                        <td class="info-label">${infoLabel(R.drawable.heji_shop_information, appString(R.string.mp_shop_address))}</td>
                        <td colspan="3">${escapeHtml(storeAddress)}</td>
                    </tr>
                    <tr>
                        <td class="status-line" colspan="4">
                            ${appString(R.string.auto_l10n_57df4cd6da61)}$statusLabel
                            <span class="status-divider">｜</span>
                            ${appString(R.string.auto_l10n_0f2528794c25)}$paymentLabel
                            <span class="status-divider">｜</span>
                            ${appString(R.string.auto_l10n_039d19733ee2)}$paidLabel
                        </td>
                    </tr>
                </table>
                
                <table class="product-table">
                    <thead>
                        <tr>
                            <th width="6%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                            <th class="product-image-cell" width="14%">${appString(R.string.auto_l10n_be8da62ea113)}</th>
                            <th width="30%">${appString(R.string.pe_product_name)}</th>
                            <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                            <th width="15%">${appString(R.string.pe_price)}</th>
                            <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                        </tr>
                    </thead>
                    <tbody>
                        $itemsHtml
                        <tr>
                            <td colspan="5" style="text-align: right;">$displayTotalLabel：</td>
                            <td style="font-weight:bold;">¥${String.format("%.2f", originalSubTotal)}</td>
                        </tr>
                    </tbody>
                </table>
                
                $restockHtml
                $returnHtml

                $summaryHtml

                <table class="signature-table">
                    <tr>
                        <td>
                            <div class="signature-card">
                                <div class="signature-title">${appString(R.string.auto_l10n_763598f6dd3e)}</div>
                                <div class="signature-space merchant-signature-space"></div>
                            </div>
                        </td>
                        <td>
                            <div class="signature-card">
                                <div class="signature-title">${appString(R.string.auto_l10n_92f20507998a)}</div>
                                <div class="signature-space">$customerSignatureImgHtml</div>
                            </div>
                        </td>
                    </tr>
                </table>
                <div class="signature-date-row">${appString(R.string.auto_l10n_254f84d52174)}$orderDateStr</div>
                
                <div class="footer">
                    <p class="print-remarks" style="border-top: 1px dashed #ccc; padding-top: 10px; margin-top: 20px;">${appString(R.string.auto_l10n_9852b0662963)}<span style="font-weight: bold;">${if (order.remarks.isNotEmpty()) escapeHtml(order.remarks) else appString(R.string.customer_no_debt)}</span></p>
                </div>
                <div class="page-order-marker">订单号：${escapeHtml(order.orderNumber)}</div>
                <script>
                    (function () {
                        function markMultipage() {
                            var contentHeight = Math.max(document.body.scrollHeight, document.documentElement.scrollHeight);
                            document.body.classList.toggle('is-multipage', contentHeight > ${"%.1f".format(Locale.US, printBodyHeightPx)});
                        }
                        window.addEventListener('load', function () { setTimeout(markMultipage, 120); });
                        setTimeout(markMultipage, 360);
                    })();
                </script>
            </body>
            </html>
        """.trimIndent()
    }


    // Label with an optional inline icon; the icon is omitted when the drawable can't be encoded.
    private fun infoLabel(iconRes: Int, label: String): String {
        // Each call decodes and encodes the drawable again, so every label with an icon adds its
        // own data URI to the document.
        val icon = generateDrawableBase64(iconRes)
        val iconHtml = if (icon.isNotBlank()) "<img src=\"$icon\" class=\"info-icon\" alt=\"\" />" else ""
        return "<span class=\"info-label-content\">$iconHtml<span>$label：</span></span>"
    }

    // Whole quantities print without decimals, others with at most two.
    internal fun formatStandardQuantity(value: Double): String {
        // A value within 0.0001 of its whole part prints with no decimals: 3.0 gives "3". Others
        // get two decimals with trailing zeros and a trailing dot removed: 2.50 gives "2.5" and
        // 1.236 gives "1.24". Both use the default locale's number format.
        return if (abs(value - value.toLong()) < 0.0001) {
            String.format(Locale.getDefault(), "%.0f", value)
        } else {
            String.format(Locale.getDefault(), "%.2f", value).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Dense monospace layout for continuous-form printers. Order items, restocks and returns share
     * one table, told apart by a kind column, followed by a settlement strip with the receivable,
     * paid and debt amounts.
     */
    private fun buildDotMatrixOrderHtml(
        order: Order,
        paperFormat: PrintPaperFormat,
        storeInfo: PrintStoreInfo? = null
    ): String {
        // One formatter serves both the print time and the order time in the header.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val printTimeText = sdf.format(Date())
        val pageSize = paperFormat.cssPageSize
        val pageMargin = paperFormat.marginMm
        val baseFontSize = paperFormat.bodyFontPt
        val docTitleFontSize = paperFormat.titleFontPt
        val items = order.items
        val subTotal = items.sumOf { it.subTotal }
        val factoryRestockRecords = order.restockRecords
        val returnRecords = order.returnRecords
        val factoryRestockItems = factoryRestockRecords.flatMap { it.items }
        // Maps order line id to price, so each return line can be valued at what the customer paid
        // for it.
        val orderItemPriceById = items.associate { it.id to it.price }
        // The restock and return cells in the settlement strip appear only when at least one of
        // them has items; the first cell's label changes in step.
        val showFactoryInventoryBreakdown = factoryRestockItems.isNotEmpty() || returnRecords.any { it.items.isNotEmpty() }
        val upperSummaryLabel = if (showFactoryInventoryBreakdown) "原单金额" else "订单合计金额"
        val factoryRestockTotal = factoryRestockItems.sumOf { it.price * it.quantity }
        val returnTotal = returnRecords.sumOf { record ->
            record.items.sumOf { item -> (orderItemPriceById[item.orderItemId] ?: 0.0) * item.quantity }
        }
        // Example: subtotal 300.00, restocks 50.00, returns 20.00 gives a receivable of 330.00.
        val total = subTotal + factoryRestockTotal - returnTotal
        val paidAmount = order.effectivePaidAmount()
        // Debt is clamped at zero, so an overpaid order shows 0.00 owed rather than a negative
        // amount.
        val debtAmount = (total - paidAmount).coerceAtLeast(0.0)

        // An empty item list adds a single full-width row (colspan 6) with a fixed message, so the
        // table never shows only its header.
        val itemsHtml = items.mapIndexed { index, item ->
            """
            <tr>
                <td>${index + 1}</td>
                <td class="kind">${appString(R.string.auto_l10n_a5fd0e515ff7)}</td>
                <td>${escapeHtml(item.printDisplayName())}</td>
                <td class="num">${formatStandardQuantity(item.quantity)}${escapeHtml("${item.unit}")}</td>
                <td class="num">${receiptMoney(item.price)}</td>
                <td class="num">${receiptMoney(item.subTotal)}</td>
            </tr>
            """.trimIndent()
        }.joinToString("") + if (items.isEmpty()) {
            "<tr><td colspan=\"6\" class=\"empty\">暂无商品明细</td></tr>"
        } else {
            ""
        }

        // Restock and return rows continue the numbering after the order items.
        val factoryRestockHtml = factoryRestockItems.mapIndexed { index, item ->
            """
            <tr class="adjust-row">
                <td>${items.size + index + 1}</td>
                <td class="kind">${appString(R.string.od_restock)}</td>
                <td>${escapeHtml(item.printDisplayName(order))}</td>
                <td class="num">${formatStandardQuantity(item.quantity)}${escapeHtml("${item.unit}")}</td>
                <td class="num">${receiptMoney(item.price)}</td>
                <td class="num">${receiptMoney(item.price * item.quantity)}</td>
            </tr>
            """.trimIndent()
        }.joinToString("")

        // Return rows get sequence numbers after all item and restock rows. With 4 items and 2
        // restocks, the first return is numbered 7. The amount cell has a leading minus.
        val returnItems = returnRecords.flatMap { it.items }
        val returnHtml = returnItems.mapIndexed { index, item ->
            val price = orderItemPriceById[item.orderItemId] ?: 0.0
            """
            <tr class="return-row">
                <td>${items.size + factoryRestockItems.size + index + 1}</td>
                <td class="kind">${appString(R.string.auto_l10n_0e3e1b299323)}</td>
                <td>${escapeHtml(item.printDisplayName(order))}</td>
                <td class="num">${formatStandardQuantity(item.quantity)}${escapeHtml("${item.unit}")}</td>
                <td class="num">${receiptMoney(price)}</td>
                <td class="num">-${receiptMoney(price * item.quantity)}</td>
            </tr>
            """.trimIndent()
        }.joinToString("")

        // Blank addresses and phones print a fixed "not filled in" text; every value is escaped
        // once here and used as is in the template.
        val address = escapeHtml(order.address?.takeIf { it.isNotBlank() } ?: "未填写")
        val phone = escapeHtml(order.customerPhone?.takeIf { it.isNotBlank() } ?: "未填写")
        val storeName = escapeHtml(
            storeInfo?.name?.takeIf { it.isNotBlank() }
                ?: order.storeName?.takeIf { it.isNotBlank() }
                ?: "店铺名称未设置"
        )
        val storePhone = escapeHtml(storeInfo?.phone?.takeIf { it.isNotBlank() } ?: "未填写")
        val storeAddress = escapeHtml(storeInfo?.address?.takeIf { it.isNotBlank() } ?: "未填写")
        // The 190 dot-matrix format gets narrower fixed column widths than other dot-matrix
        // formats, to fit the smaller line width.
        val is190 = paperFormat == PrintPaperFormat.DOT_MATRIX_190
        val qtyWidth = if (is190) "18mm" else "22mm"
        val priceWidth = if (is190) "17mm" else "20mm"
        val amountWidth = if (is190) "19mm" else "23mm"
        val phoneWidth = "12mm"
        val kindWidth = if (is190) "12mm" else "14mm"

        // Builds 4 cells normally or 6 when restock or returns exist. The receivable cell carries
        // class grand for its shaded background.
        val settlementCells = buildString {
            append("<td><span>$upperSummaryLabel</span><strong>¥${receiptMoney(subTotal)}</strong></td>")
            if (showFactoryInventoryBreakdown) {
                append("<td><span>加购</span><strong>+¥${receiptMoney(factoryRestockTotal)}</strong></td>")
                append("<td><span>退货</span><strong>-¥${receiptMoney(returnTotal)}</strong></td>")
            }
            append("<td class=\"grand\"><span>应收合计</span><strong>¥${receiptMoney(total)}</strong></td>")
            append("<td><span>已收</span><strong>¥${receiptMoney(paidAmount)}</strong></td>")
            append("<td><span>欠款</span><strong>¥${receiptMoney(debtAmount)}</strong></td>")
        }

        // The template keeps the class names store-name, order-date, customer-phone,
        // customer-address, print-remarks and print-time, so applyPrintConfig can hide those parts
        // here as well.
        return """
                <!DOCTYPE html>
                <html>
                <head>
                    <meta charset="UTF-8">
                    <title>${appString(R.string.auto_l10n_b7762993949d)}</title>
                    <style>
                        @page { size: $pageSize; margin: ${pageMargin}mm; }
                        * { box-sizing: border-box; color: #000; writing-mode: horizontal-tb !important; }
                        body { margin:0; padding:0; background:#fff; font-family:"SimSun","Courier New",monospace; font-size:${baseFontSize}pt; line-height:1.18; }
                        .document-head { display:grid; grid-template-columns:1fr auto 1fr; align-items:end; border-bottom:1.4px solid #000; padding-bottom:1.2mm; margin-bottom:1mm; }
                        .shop-name { font-size:1.08em; font-weight:700; overflow-wrap:anywhere; }
                        .doc-title { text-align:center; font-size:${docTitleFontSize}pt; font-weight:700; letter-spacing:.12em; padding:0 5mm; }
                        .doc-id { text-align:right; font-size:.86em; line-height:1.35; }
                        .shop-line { font-size:.82em; white-space:nowrap; overflow:hidden; text-overflow:ellipsis; margin-bottom:1mm; }
                        .meta { width:100%; border-collapse:collapse; margin-bottom:1mm; border:1px solid #000; page-break-inside:avoid; }
                        .meta td { padding:.55mm 1mm; border-right:1px solid #000; vertical-align:top; }
                        .meta td:last-child { border-right:0; }
                        .label { width:${if (!is190) "15mm" else phoneWidth}; white-space:nowrap; font-weight:700; background:#f2f2f2; }
                        table { width: 100%; border-collapse: collapse; table-layout: fixed; }
                        .product-table th,.product-table td { border:1px solid #000; padding:${if (is190) ".65mm .5mm" else ".78mm .65mm"}; word-break:normal; overflow-wrap:anywhere; vertical-align:middle; }
                        .product-table th { font-weight:700; text-align:center; background:#ededed; }
                        .product-table th:first-child,.product-table td:first-child { width: ${if (is190) "6mm" else "8mm"}; text-align:center; }
                        .product-table th:nth-child(2),.product-table td:nth-child(2) { width:$kindWidth; text-align:center; }
                        .product-table th:nth-child(4),.product-table td:nth-child(4) { width:$qtyWidth; }
                        .product-table th:nth-child(5),.product-table td:nth-child(5) { width:$priceWidth; }
                        .product-table th:nth-child(6),.product-table td:nth-child(6) { width:$amountWidth; }
                        .num { text-align: right; white-space: nowrap; }
                        .kind { font-weight:700; }
                        .adjust-row .kind { border-left:2px solid #000; }
                        .return-row { background:#f4f4f4; }
                        .empty { text-align:center!important; padding:3mm!important; }
                        .settlement { margin-top:1mm; border:1.3px solid #000; page-break-inside:avoid; }
                        .settlement td { border-right:1px solid #000; padding:.8mm 1mm; text-align:right; }
                        .settlement td:last-child { border-right:0; }
                        .settlement span { display:block; font-size:.78em; }
                        .settlement strong { display:block; font-size:1.02em; white-space:nowrap; }
                        .settlement .grand { background:#e8e8e8; }
                        .bottom { display:grid; grid-template-columns:1.5fr 1fr 1fr; gap:2mm; align-items:end; margin-top:1.2mm; page-break-inside:avoid; }
                        .note { font-size:.82em; overflow-wrap:anywhere; }
                        .signature { border-bottom:1px solid #000; min-height:5mm; padding-bottom:.5mm; white-space:nowrap; }
                        .footer { display:flex; justify-content:space-between; border-top:1px dashed #000; margin-top:1mm; padding-top:.7mm; font-size:.72em; }
                        thead { display: table-header-group; }
                        tr { page-break-inside: avoid; break-inside: avoid; }
                        @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
                    </style>
                </head>
                <body>
                    <div class="document-head">
                        <div class="shop-name store-name">$storeName</div>
                        <div class="doc-title">${appString(R.string.auto_l10n_00e1d8cf5221)}</div>
                        <div class="doc-id"><div>NO. ${escapeHtml("${order.orderNumber}")}</div><div class="order-date">${sdf.format(Date(order.createdAt))}</div></div>
                    </div>
                    <div class="shop-line"><span class="store-phone">${appString(R.string.auto_l10n_ef58bfd9f8df)}$storePhone</span><span class="store-address">　${appString(R.string.auto_l10n_7b91e1734d9e)}$storeAddress</span></div>
                    <table class="meta">
                        <tr><td class="label customer-name">${appString(R.string.home_quick_customer)}</td><td class="customer-name">${escapeHtml("${order.customerName}")}</td><td class="label customer-phone">${appString(R.string.odc_phone)}</td><td class="customer-phone">$phone</td></tr>
                        ${order.customerIdentityForPrint()?.let { identity ->
                            val label = context.getString(R.string.customer_identity_label)
                            "<tr><td class=\"label\">${escapeHtml(label)}</td><td colspan=\"3\">${escapeHtml(identity)}</td></tr>"
                        } ?: ""}
                        <tr class="customer-address"><td class="label">${appString(R.string.odc_address)}</td><td colspan="3">$address</td></tr>
                    </table>
                    <table class="product-table">
                        <thead><tr><th>${appString(R.string.auto_l10n_2722ecbeb014)}</th><th>${appString(R.string.auto_l10n_e4e46c7235d1)}</th><th>${appString(R.string.pe_product_name)} / ${appString(R.string.auto_l10n_53af00e12c61)}</th><th>${appString(R.string.auto_l10n_b9ae89319036)}</th><th>${appString(R.string.pe_price)}</th><th>${appString(R.string.auto_l10n_34943c40c9af)}</th></tr></thead>
                        <tbody>$itemsHtml$factoryRestockHtml$returnHtml</tbody>
                    </table>
                    <table class="settlement"><tr>$settlementCells</tr></table>
                    <div class="bottom">
                        <div class="note print-remarks">${appString(R.string.auto_l10n_9852b0662963)}${escapeHtml(order.remarks.ifBlank { appString(R.string.customer_no_debt) })}</div>
                        <div class="signature">${appString(R.string.auto_l10n_44df432df828)}</div>
                        <div class="signature">${appString(R.string.auto_l10n_ea464983768e)}</div>
                    </div>
                    <div class="footer"><span>${appString(R.string.auto_l10n_37f78ea46d98)}</span><span class="print-time">${appString(R.string.auto_l10n_c04d0d95b8ba)}$printTimeText</span><span>示例</span></div>
                </body>
                </html>
            """.trimIndent()
    }


    /**
     * Follows the same whole-number rule as formatStandardQuantity: 4.0 gives "4" and 0.75 gives
     * "0.75".
     */
    private fun receiptQuantity(qty: Double): String =
        if (kotlin.math.abs(qty - qty.toLong()) < 0.0001) "%.0f".format(Locale.getDefault(), qty)
        else "%.2f".format(Locale.getDefault(), qty).trimEnd('0').trimEnd('.')

    /**
     * Two fixed decimals with the default locale, used for all receipt amounts.
     */
    private fun receiptMoney(amount: Double): String = "%.2f".format(Locale.getDefault(), amount)

        /**
         * Each Triple is (name, quantity to unit, unit price to line total). Rows are two-column
         * items laid out for a narrow receipt. The name is escaped and numbered from 1 in each
         * section.
         */
        private fun receiptItemRows(
        title: String?,
        rows: List<Triple<String, Pair<Double, String>, Pair<Double, Double>>>
    ): String {
        val html = StringBuilder()
        // A null or blank title leaves out the section header row; the rows still render.
        if (!title.isNullOrBlank()) {
            html.append(
                """<tr class="section"><td colspan="2">$title</td></tr>"""
            )
        }
        // The second line of each row shows "quantity unit × ¥price" on the left and the line
        // total on the right.
        rows.forEachIndexed { index, row ->
            html.append(
                """
                    <tr class="item">
                        <td colspan="2">
                            <div class="item-name">${index + 1}. ${escapeHtml(row.first)}</div>
                            <div class="item-calc">
                                <span class="unit-price">${receiptQuantity(row.second.first)}${row.second.second} × ¥${receiptMoney(row.third.first)}</span>
                                <strong class="item-subtotal">¥${receiptMoney(row.third.second)}</strong>
                            </div>
                        </td>
                    </tr>
                """.trimIndent()
            )
        }
        // An empty list gets a localized placeholder from appString in place of item rows.
        if (rows.isEmpty()) {
            html.append(appString(R.string.auto_l10n_b498d65da3c1))
        }
        return html.toString()
    }

    /**
     * 订单小票打印HTML（80mm 版式）：原单、补货、退货明细及合计。
     */
    private fun buildSystemReceiptOrderHtml(
        order: Order,
        paperSize: PrintPaperFormat,
        storeInfo: PrintStoreInfo? = null
    ): String {
        // The same formatter is used for the order time and the print time in the footer.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val allRestocks = order.restockRecords.flatMap { it.items }
        val priceMap = order.items.associate { it.id to it.price }
        val allReturns = order.returnRecords.flatMap { it.items }
        val restockTotal = allRestocks.sumOf { it.price * it.quantity }
        // Returns are valued at the original order line price, and lines with no match count as
        // 0.0.
        val returnTotal = allReturns.sumOf { (priceMap[it.orderItemId] ?: 0.0) * it.quantity }
        val originalTotal = order.items.sumOf { it.subTotal }
        val payable = originalTotal + restockTotal - returnTotal
        val paid = order.effectivePaidAmount()
        // Same clamp as the dot-matrix version: overpayment shows as 0.00 due.
        val due = (payable - paid).coerceAtLeast(0.0)
        // Unlike the other templates, a missing store name becomes an empty string here, so the
        // receipt header prints no placeholder text.
        val storeName = storeInfo?.name?.takeIf { it.isNotBlank() } ?: order.storeName.takeIf { it.isNotBlank() } ?: ""
        val storePhone = storeInfo?.phone?.takeIf { it.isNotBlank() } ?: ""
        val storeAddress = storeInfo?.address?.takeIf { it.isNotBlank() } ?: ""
        // Order lines always form a section, even when empty; restock and return sections below
        // are left out entirely when they have no items.
        val originalRows = receiptItemRows(
            appString(R.string.auto_l10n_17804aebaf2c),
            order.items.map {
                Triple(it.printDisplayName(), it.quantity to it.unit, it.price to it.subTotal)
            }
        )
        // Restock lines are valued at their own price × quantity.
        val restockRows = if (allRestocks.isEmpty()) "" else receiptItemRows(
            appString(R.string.auto_l10n_01d4fe4175fc),
            allRestocks.map { row ->
                Triple(row.printDisplayName(order), row.quantity to row.unit, row.price to row.price * row.quantity)
            }
        )
        // A return row's line total is the looked-up price × returned quantity, shown as a
        // positive figure in its own section; the minus sign only appears in the totals table.
        val returnRows = if (allReturns.isEmpty()) "" else receiptItemRows(
            appString(R.string.auto_l10n_b17c9ce88a6b),
            allReturns.map { row ->
                val price = priceMap[row.orderItemId] ?: 0.0
                Triple(row.printDisplayName(order), row.quantity to row.unit, price to price * row.quantity)
            }
        )

            // The header block sits in a thead, so a receipt that spans pages can repeat the store
            // name and order number. The restock and return total rows in the totals table appear
            // only when those amounts are above zero.
            return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>80mm${appString(R.string.auto_l10n_650c71ee70af)}</title>
                <style>
                    @page { size: ${paperSize.cssPageSize}; margin: ${paperSize.marginMm}mm; }
                    * { box-sizing: border-box; color: #000; writing-mode: horizontal-tb !important; }
                    body {
                        width: 100%;
                        margin: 0;
                        padding: 0;
                        background: #fff;
                        font-family: "Microsoft YaHei", "PingFang SC", "SimSun", sans-serif;
                        font-size: ${paperSize.bodyFontPt}pt;
                        line-height: 1.3;
                    }
                    table { width: 100%; border-collapse: collapse; table-layout: fixed; }
                    thead { display: table-header-group; }
                    tr { page-break-inside: avoid; break-inside: avoid; }
                    td { padding: 0; vertical-align: top; overflow-wrap: anywhere; word-break: normal; }
                    .head td { text-align: center; padding-bottom: 1.5mm; border-bottom: .3mm dashed #000; }
                    .store { font-size: ${paperSize.titleFontPt}pt; font-weight: 700; }
                    .doc-title { font-size: 10pt; font-weight: 700; margin-top: .7mm; }
                    .store-meta { font-size: 7.5pt; margin-top: .6mm; }
                    .repeat-id { margin-top: .8mm; font-size: 7.5pt; }
                    .meta td { padding: .55mm 0; }
                    .meta .label { width: 15mm; font-weight: 700; white-space: nowrap; }
                    .section td { padding: 1.2mm 0 .6mm; border-bottom: .25mm solid #000; font-weight: 700; }
                    .item td { padding: 1.2mm 0; border-bottom: .2mm dashed #777; }
                    .item-name { font-weight: 700; line-height: 1.35; }
                    .item-calc { display: flex; justify-content: space-between; gap: 2mm; margin-top: .5mm; }
                    .item-calc strong { white-space: nowrap; }
                    .totals { margin-top: 1.5mm; border-top: .3mm solid #000; page-break-inside: avoid; }
                    .totals td { padding: .55mm 0; }
                    .totals td:last-child { text-align: right; font-weight: 700; white-space: nowrap; }
                    .grand td { padding-top: 1mm; font-size: 10pt; font-weight: 700; }
                    .remarks, .sign, .footer { page-break-inside: avoid; break-inside: avoid; }
                    .remarks { margin-top: 1.5mm; padding-top: 1mm; border-top: .2mm dashed #000; overflow-wrap: anywhere; }
                    .sign { margin-top: 4mm; }
                    .footer { text-align: center; margin-top: 2.5mm; font-size: 7.5pt; }
                </style>
            </head>
            <body>
                <table>
                    <thead>
                        <tr class="head">
                            <td colspan="2">
                                <div class="store store-name">${escapeHtml(storeName)}</div>
                                <div class="doc-title">${appString(R.string.auto_l10n_650c71ee70af)}</div>
                                <div class="store-meta store-phone">${appString(R.string.auto_l10n_24f6419a4fcc)}${escapeHtml(storePhone)}</div>
                                <div class="store-meta store-address">${appString(R.string.auto_l10n_3d589b9b7f8a)}${escapeHtml(storeAddress)}</div>
                                <div class="repeat-id">${appString(R.string.auto_l10n_9864161e0ffe)}${order.orderNumber}</div>
                            </td>
                        </tr>
                    </thead>
                    <tbody>
                        <tr class="meta order-date"><td class="label">${appString(R.string.auto_l10n_b6fed9af8313)}</td><td>${dateFormat.format(Date(order.createdAt))}</td></tr>
                        <tr class="meta customer-name"><td class="label">${appString(R.string.home_quick_customer)}</td><td>${escapeHtml(order.customerName.ifBlank { appString(R.string.auto_l10n_287a1d10348b) })}</td></tr>
                        <tr class="meta customer-phone"><td class="label">${appString(R.string.odc_phone)}</td><td>${escapeHtml(order.customerPhone.ifBlank { appString(R.string.auto_l10n_287a1d10348b) })}</td></tr>
                        ${order.customerIdentityForPrint()?.let { identity -> val identityLabel = context.getString(R.string.customer_identity_label); "<tr class=\"meta\"><td class=\"label\">${escapeHtml(identityLabel)}</td><td>${escapeHtml(identity)}</td></tr>" } ?: ""}
                        <tr class="meta customer-address"><td class="label">${appString(R.string.odc_address)}</td><td>${escapeHtml(order.address.ifBlank { appString(R.string.auto_l10n_287a1d10348b) })}</td></tr>
                        $originalRows
                        $restockRows
                        $returnRows
                    </tbody>
                </table>
                <table class="totals">
                    <tr><td>${appString(R.string.auto_l10n_aa256097cdf2)}</td><td>¥${receiptMoney(originalTotal)}</td></tr>
                    ${if (restockTotal > 0.0) "<tr><td>${appString(R.string.auto_l10n_3d3a6315abfb)}</td><td>¥${receiptMoney(restockTotal)}</td></tr>" else ""}
                    ${if (returnTotal > 0.0) "<tr><td>${appString(R.string.auto_l10n_a968162b3723)}</td><td>-¥${receiptMoney(returnTotal)}</td></tr>" else ""}
                    <tr class="grand"><td>${appString(R.string.auto_l10n_8405f5798a7f)}</td><td>¥${receiptMoney(payable)}</td></tr>
                    <tr><td>${appString(R.string.auto_l10n_819f333ea265)}</td><td>¥${receiptMoney(paid)}</td></tr>
                    <tr><td>${appString(R.string.auto_l10n_36a6acb4e04f)}</td><td>¥${receiptMoney(due)}</td></tr>
                </table>
                <div class="remarks print-remarks">${appString(R.string.auto_l10n_9852b0662963)}${escapeHtml(order.remarks.takeIf { it.isNotBlank() } ?: appString(R.string.customer_no_debt))}</div>
                <div class="sign">${appString(R.string.auto_l10n_ea464983768e)}________________</div>
                <div class="footer">
                    <span class="print-time">${appString(R.string.auto_l10n_18ba28905305)}${dateFormat.format(Date())}${appString(R.string.auto_l10n_2d4b557dcf60)}
                </div>
            </body>
            </html>
        """.trimIndent()
    }



    /**
     * 构建多个订单合并为一张打印（竖向排列所有订单）
     */
    fun buildMultipleOrdersHtml(orders: List<Order>): String {
        // The timestamp is taken once and shown in the page header for the whole batch.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val currentDate = dateFormat.format(Date())
        
        // 生成所有订单的HTML内容
        val ordersHtml = orders.joinToString("") { order ->
            "<div class=\"order-section\">" +
                "<h3>订单 #${TextUtils.htmlEncode(order.orderNumber.toString())}</h3>" +
                "<p>客户：${TextUtils.htmlEncode(order.customerName.toString())} | 电话：${TextUtils.htmlEncode(order.customerPhone.toString())}</p>" +
                "<p>地址：${TextUtils.htmlEncode(order.address.toString())}</p>" +
                buildItemsTableHtml(order.items) +
                "</div>"
        }
        
        // 计算总金额
        val totalAmount = orders.sumOf { it.totalAmount }
        
        // Each order becomes one section with header lines and buildItemsTableHtml's six-column
        // table. The grand total adds each order's stored totalAmount, and does not recompute from
        // items, restocks or returns as the single-order templates do.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>${appString(R.string.auto_l10n_6c66486936cc)}</title>
                <style>
                    @page { size: A4; margin: 1cm; }
                    body { font-family: 'Microsoft YaHei', Arial, sans-serif; margin: 0; padding: 20px; }
                    .header { text-align: center; margin-bottom: 20px; }
                    h2 { margin: 10px 0; }
                    h3 { margin: 15px 0 5px 0; color: #2196F3; }
                    .order-section { margin-bottom: 30px; padding-bottom: 20px; border-bottom: 1px dashed #ccc; }
                    table { width: 100%; border-collapse: collapse; margin-bottom: 15px; }
                    th { background-color: #f2f2f2; text-align: left; padding: 8px; border: 1px solid #ddd; }
                    td { padding: 8px; border: 1px solid #ddd; }
                    .footer { margin-top: 30px; font-size: 12px; text-align: center; }
                    .total { margin-top: 20px; text-align: right; font-weight: bold; font-size: 16px; }
                </style>
            </head>
            <body>
                <div class="header">
                    <h2>${appString(R.string.auto_l10n_e5f6f9a7a157)}</h2>
                    <p>${appString(R.string.auto_l10n_18ba28905305)}$currentDate</p>
                </div>
                
                $ordersHtml
                
                <div class="total">
                    <p>${appString(R.string.auto_l10n_1ef6e1450ee1)}¥${String.format("%.2f", totalAmount)}</p>
                </div>
                
                <div class="footer">
                    <p>*${appString(R.string.auto_l10n_3bf23f3c23d6)} ${orders.size} ${appString(R.string.auto_l10n_9e5645539945)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }
    
    /**
     * 构建多个订单分别打印（每个订单单独一页）
     */
    fun buildMultipleOrdersSeparateHtml(orders: List<Order>): String {
        // 为每个订单构建单独的HTML并用分页符分隔
        return orders.mapIndexed { index, order ->
            // 如果不是最后一个订单，添加分页符
            buildOrderHtml(order) + if (index < orders.size - 1) {
                "<div style=\"page-break-after: always;\"></div>"
            } else ""
        }.joinToString("")
    }


    // ==================== 系统模板（产品清单） ====================

    fun buildProductListHtml(
        products: List<Product>,
        title: String,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
        config: ResolvedPrintConfig? = null
    ): String {
        // Decides whether a second stock column, the orderable stock, is shown. The actual stock
        // column's label changes with it, so the two columns can be told apart.
        val showAvailableStock = InventoryDisplaySettings.isOrderableStockVisible(context)
        val actualStockLabel = context.getString(
            if (showAvailableStock) com.caldaria.merchant.R.string.inventory_actual_stock else com.caldaria.merchant.R.string.inventory_stock
        )
        val orderableStockLabel = context.getString(com.caldaria.merchant.R.string.inventory_orderable_stock)
        // Only the date is printed for product lists, not the time.
        val printDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val hejiLogoBase64 = generateHejiLogoBase64()
        val productInfoIconBase64 = generateDrawableBase64(com.caldaria.merchant.R.drawable.heji_spot_products)
        val printTimeIconBase64 = generateDrawableBase64(com.caldaria.merchant.R.drawable.heji_utility_print)
        // Logo markup is reused for both the header and the footer signature.
        val brandLogoHtml = if (hejiLogoBase64.isNotBlank()) {
            """<img src="$hejiLogoBase64" class="heji-logo" alt="禾记" />"""
        } else {
            """<span class="heji-logo-fallback">禾记</span>"""
        }
        // Both icons below come from the same products drawable; blank encodings drop the img tag
        // and leave the label text.
        val topRightIconHtml = when {
            productInfoIconBase64.isNotBlank() -> """<img src="$productInfoIconBase64" class="info-icon" alt="" />"""
            else -> ""
        }
        // Fills the header's right column, where order pages have their QR code.
        val titleRightIconHtml = if (productInfoIconBase64.isNotBlank()) {
            """<img src="$productInfoIconBase64" class="header-product-icon" alt="商品清单" />"""
        } else {
            ""
        }
        val printTimeIconHtml = if (printTimeIconBase64.isNotBlank()) {
            """<img src="$printTimeIconBase64" class="info-icon" alt="" />"""
        } else {
            ""
        }
        // Table layout rows. Every product's image is loaded here, and again for the card layout
        // below, before the config chooses which layout is used.
        val tableRows = products.mapIndexed { index, product ->
            val sequence = index + 1
            val productImageBase64 = loadProductImageAsBase64(product)
            // Each row decodes and encodes its category icon; productPrintCategoryIconRes covers
            // every category, so a resource id is always found.
            val categoryIconHtml = printMetaIconHtml(generateDrawableBase64(productPrintCategoryIconRes(product.category)))
            // Pesticide subcategory takes precedence; seeds show their free-text subcategory;
            // other categories show no second meta item.
            val displayName = when {
                product.pesticideSubcategory != null -> product.pesticideSubcategory.displayName
                product.category == com.caldaria.merchant.data.model.ProductCategory.SEED -> product.seedSubcategory.orEmpty()
                else -> ""
            }
            // The icon choice mirrors the text choice above, except that a seed with a blank
            // subcategory gets no icon at all.
            val displayIconRes = when {
                product.pesticideSubcategory != null -> productPrintPesticideIconRes(product.pesticideSubcategory)
                product.category == com.caldaria.merchant.data.model.ProductCategory.SEED &&
                    !product.seedSubcategory.isNullOrBlank() -> productPrintSeedIconRes(product.seedSubcategory)
                else -> null
            }
            // A null resource or a failed encoding both come out as "", so the meta span shows
            // text only.
            val displayIconHtml = displayIconRes?.let { printMetaIconHtml(generateDrawableBase64(it)) }.orEmpty()
            """
                    <tr>
                        <td>$sequence</td>
                        <td class="product-image-cell"><img src="$productImageBase64" class="product-image" alt="" /></td>
                        <td>
                            <div class="product-name">${escapeHtml(product.brandProductName())}</div>
                            <div class="product-meta"><span class="meta-item">${categoryIconHtml}${escapeHtml(product.category.displayName)}</span>${if (displayName.isNotBlank()) """<span class="meta-item">${displayIconHtml}${escapeHtml(displayName)}</span>""" else ""}</div>
                            <div class="product-spec">规格 · ${escapeHtml(product.specification ?: "-")}</div>
                        </td>
                        <td>¥${"%.2f".format(product.price)}<br/><span class="unit-text">/${escapeHtml(product.unit)}</span></td>
                        <td class="stock-number">${product.stock}</td>
                        ${if (showAvailableStock) """<td class="stock-number stock-available">${product.getAvailableStock()}</td>""" else ""}
                    </tr>
                """.trimIndent()
        }.joinToString("")
        // Card layout for the large-image option. Its category line joins the subcategory with a
        // middle dot instead of a second icon span.
        val largeProductCards = products.mapIndexed { index, product ->
            val sequence = index + 1
            val productImageBase64 = loadProductImageAsBase64(product)
            val categoryIconHtml = printMetaIconHtml(generateDrawableBase64(productPrintCategoryIconRes(product.category)))
            val displayName = when {
                product.pesticideSubcategory != null -> product.pesticideSubcategory.displayName
                product.category == com.caldaria.merchant.data.model.ProductCategory.SEED -> product.seedSubcategory.orEmpty()
                else -> ""
            }
            """
                    <div class="large-product-card">
                        <div class="large-sequence">$sequence</div>
                        <div class="large-image-wrap"><img src="$productImageBase64" class="large-product-image" alt="" /></div>
                        <div class="large-product-name">${escapeHtml(product.brandProductName())}</div>
                        <div class="large-category">${categoryIconHtml}${escapeHtml(product.category.displayName)}${if (displayName.isNotBlank()) " · ${escapeHtml(displayName)}" else ""}</div>
                        <div class="large-spec">${escapeHtml(product.specification ?: "规格未填写")}</div>
                        <div class="large-stock-row">
                            <div><strong>${product.stock}</strong><span>$actualStockLabel</span></div>
                            ${if (showAvailableStock) """<div><strong>${product.getAvailableStock()}</strong><span>$orderableStockLabel</span></div>""" else ""}
                        </div>
                    </div>
                """.trimIndent()
        }.joinToString("")
        // Only an explicit true for productListLargeImageLayout picks the card grid; a null config
        // or a null pdf section falls back to the table.
        val productListSection = if (config?.pdf?.productListLargeImageLayout == true) {
            """<div class="large-product-grid">$largeProductCards</div>"""
        } else {
            """
                <table class="product-table product-list-table">
                    <thead><tr>
                        <th width="7%">序号</th>
                        <th class="product-image-cell" width="14%">图片</th>
                        <th width="${if (showAvailableStock) 43 else 54}%">商品信息</th>
                        <th width="14%">售价</th>
                        <th width="11%">$actualStockLabel</th>
                        ${if (showAvailableStock) """<th width="11%">$orderableStockLabel</th>""" else ""}
                    </tr></thead>
                    <tbody>$tableRows</tbody>
                </table>
            """.trimIndent()
        }

        // Header column widths use qrCodeMm with a floor of 18 mm, so small formats still leave
        // room for the logo. The grid has 2 cards per row on A5 and 3 on other formats.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>${escapeHtml(title)}</title>
                <style>
                    @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                    * { box-sizing: border-box; writing-mode: horizontal-tb !important; text-orientation: mixed !important; }
                    body { font-family: 'Microsoft YaHei', 'PingFang SC', 'Noto Sans SC', Arial, sans-serif; margin: 0; padding: 0; font-size: ${paperFormat.bodyFontPt}pt; line-height: 1.45; color: #292621; background: #fff; }
                    .header { margin-bottom: 10px; break-inside: avoid; page-break-inside: avoid; }
                    .document-header { display: grid; grid-template-columns: ${paperFormat.qrCodeMm.coerceAtLeast(18)}mm 1fr ${paperFormat.qrCodeMm.coerceAtLeast(18)}mm; align-items: center; column-gap: 3mm; }
                    .document-title { text-align: center; min-width: 0; }
                    .document-kicker { color: #7a7167; font-size: .72em; font-weight: 700; letter-spacing: .22em; margin-bottom: 2px; }
                    h2 { margin: 2px 0 6px; font-size: ${paperFormat.titleFontPt}pt; font-weight: 800; color: #211f1c; letter-spacing: .1em; font-family: 'STSong', 'Songti SC', 'Noto Serif SC', serif; }
                    .title-rule { height: 3px; border-top: 1px solid #282521; border-bottom: 1px solid #b8afa4; margin-top: 3px; }
                    .top-brand { text-align: center; }
                    .top-brand .heji-logo { width: ${paperFormat.qrCodeMm.coerceAtLeast(18) - 4}mm; height: ${paperFormat.qrCodeMm.coerceAtLeast(18) - 4}mm; object-fit: contain; }
                    .header-product-icon { width: ${paperFormat.qrCodeMm.coerceAtLeast(18) - 2}mm; height: ${paperFormat.qrCodeMm.coerceAtLeast(18) - 2}mm; object-fit: contain; display: block; margin: 0 auto; }
                    .top-brand-name { margin-top: 1px; color: #4f4942; font-size: 8pt; font-weight: 800; letter-spacing: .18em; }
                    .heji-logo-fallback { display: inline-flex; width: 14mm; height: 14mm; align-items: center; justify-content: center; border: 1px solid #8f795f; border-radius: 25%; font-size: 8pt; }
                    .info-table { width: 100%; border-collapse: collapse; table-layout: fixed; margin: 0 0 12px; border: 1px solid #cfc9c1; }
                    .info-table td { padding: 7px 9px; background: #fff; border: 1px solid #ded9d2; }
                    .info-label { font-weight: 750; color: #59544e; background: #f5f3f0 !important; white-space: nowrap; }
                    .info-label-content { display: inline-flex; align-items: center; gap: 5px; }
                    .info-icon { width: 4.8mm; height: 4.8mm; object-fit: contain; vertical-align: middle; }
                    .status-line { color: #403c37; font-weight: 650; background: #f5f3f0 !important; text-align: center; }
                    .status-divider { color: #a19a91; padding: 0 .7em; }
                    .product-table { width: 100%; border-collapse: collapse; table-layout: fixed; margin-bottom: 12px; }
                    th { background-color: #ece8e1; color: #302c27; text-align: left; padding: 7px 6px; border: 1px solid #bdb4a8; font-weight: 750; }
                    td { padding: 7px 6px; border: 1px solid #d8d1c8; vertical-align: middle; overflow-wrap: anywhere; }
                    .product-image { display:block; margin:0 auto; width:${paperFormat.productImageMm}mm; height:${paperFormat.productImageMm}mm; object-fit:contain; }
                    .product-name { font-weight: 750; color: #292621; }
                    .product-brand { display:inline-block; margin-top:3px; padding:1px 6px; border-radius:8px; color:#356f68; background:#edf7f5; font-size:.78em; font-weight:700; }
                    .product-meta { display:flex; flex-wrap:wrap; gap:5px 8px; color:#625c55; font-size:.82em; margin-top:4px; }
                    .meta-item { display:inline-flex; align-items:center; gap:3px; white-space:nowrap; }
                    .meta-icon { width:4.2mm; height:4.2mm; object-fit:contain; vertical-align:middle; }
                    .product-spec, .unit-text { color: #756e66; font-size: .82em; margin-top: 2px; }
                    .stock-number { text-align: center; font-weight: 700; }
                    .stock-available { color: #5d4b35; background: #fbfaf7; }
                    .large-product-grid { display:grid; grid-template-columns:repeat(${if (paperFormat == PrintPaperFormat.A5) 2 else 3}, 1fr); gap:${if (paperFormat == PrintPaperFormat.A5) 3 else 4}mm; margin:3mm 0 5mm; }
                    .large-product-card { position:relative; border:1px solid #d4cdc3; border-radius:10px; padding:3mm; background:#fff; break-inside:avoid; page-break-inside:avoid; min-height:82mm; }
                    .large-sequence { position:absolute; top:2.5mm; left:2.5mm; width:8mm; height:8mm; border-radius:50%; display:flex; align-items:center; justify-content:center; background:#167f74; color:#fff; font-weight:800; font-size:9pt; z-index:2; }
                    .large-image-wrap { height:43mm; border-radius:8px; background:#f7f6f3; overflow:hidden; display:flex; align-items:center; justify-content:center; }
                    .large-product-image { width:100%; height:100%; object-fit:contain; display:block; }
                    .large-product-name { margin-top:2.5mm; font-size:11pt; font-weight:800; color:#282521; white-space:nowrap; overflow:hidden; text-overflow:ellipsis; }
                    .large-brand { display:inline-block; margin-top:1mm; padding:1px 6px; border-radius:8px; color:#356f68; background:#edf7f5; font-size:8pt; font-weight:700; }
                    .large-category { display:flex; align-items:center; gap:3px; margin-top:1.5mm; color:#625c55; font-size:8pt; }
                    .large-spec { margin-top:1mm; color:#7a7167; font-size:8pt; white-space:nowrap; overflow:hidden; text-overflow:ellipsis; }
                    .large-stock-row { display:grid; grid-template-columns:1fr 1fr; gap:2mm; margin-top:2.5mm; padding-top:2mm; border-top:1px solid #e2ddd6; text-align:center; }
                    .large-stock-row strong { display:block; color:#173f3b; font-size:13pt; }
                    .large-stock-row span { display:block; color:#756e66; font-size:7.5pt; margin-top:1px; }
                    .summary-card { border: 1.5px solid #b9a991; border-radius: 8px; padding: 9px 10px; background: #fbfaf7; margin: 10px 0; break-inside: avoid; page-break-inside: avoid; }
                    .summary-title { font-weight: bold; color: #5e4b35; margin-bottom: 6px; }
                    .footer { margin-top: 15px; text-align: center; font-size: 12px; color: #625c55; break-inside: avoid; page-break-inside: avoid; }
                    .brand-signature { display: inline-flex; align-items: center; justify-content: center; gap: 5px; font-weight: 750; color: #292621; letter-spacing: .08em; vertical-align: middle; }
                    .footer .heji-logo { width: 5.5mm; height: 5.5mm; object-fit: contain; }
                    tr { break-inside: avoid; page-break-inside: avoid; }
                    thead { display: table-header-group; }
                    @media screen { body { width: ${if (paperFormat == PrintPaperFormat.A5) "559px" else "794px"}; padding: ${paperFormat.marginMm * 3.78}px; } }
                    @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
                </style>
            </head>
            <body>
                <div class="header">
                    <div class="document-header">
                        <div class="top-brand">$brandLogoHtml<div class="top-brand-name">禾记</div></div>
                        <div class="document-title">
                            <div class="document-kicker">HEJI · INVENTORY DOCUMENT</div>
                            <h2>${escapeHtml(title)}</h2>
                        </div>
                        <div class="top-brand">$titleRightIconHtml</div>
                    </div>
                    <div class="title-rule"></div>
                </div>

                <table class="info-table">
                    <tr>
                        <td class="info-label"><span class="info-label-content">$topRightIconHtml<span>商品范围：</span></span></td>
                        <td>已选商品（${products.size} 项）</td>
                        <td class="info-label print-time"><span class="info-label-content">$printTimeIconHtml<span>打印日期：</span></span></td>
                        <td class="print-time">$printDate</td>
                    </tr>
                    <tr>
                        <td class="status-line" colspan="4">${if (showAvailableStock) "实存为当前账面总库存；开单库存为扣除未完成订单占用后的可销售数量。" else "库存为当前账面总库存。"}</td>
                    </tr>
                </table>
                
                $productListSection
                
                <div class="summary-card">
                    <div class="summary-title">商品清单汇总</div>
                    当前共 ${products.size} 个商品；$actualStockLabel ${products.sumOf { it.stock }}${if (showAvailableStock) "，$orderableStockLabel ${products.sumOf { it.getAvailableStock() }}" else ""}。
                </div>

                <div class="footer">
                    <p><span class="brand-signature">$brandLogoHtml<span>禾记 · 农资商户经营助手</span></span></p>
                </div>
            </body>
            </html>
        """.trimIndent()
        // The config's column rules know the product-list-table class, so hiding unit price here
        // removes the fourth (price) column.
        return config?.let { applyPrintConfig(html, paperFormat, it) } ?: html
    }

    /**
     * Turns an encoded icon into an img tag, or into nothing when encoding failed, so callers
     * never emit an img with an empty src.
     */
    private fun printMetaIconHtml(iconBase64: String): String {
        return if (iconBase64.isBlank()) {
            ""
        } else {
            """<img src="$iconBase64" class="meta-icon" alt="" />"""
        }
    }



    /**
     * Exhaustive when over ProductCategory, so adding a category fails to compile until it gets an
     * icon here.
     */
    private fun productPrintCategoryIconRes(category: ProductCategory): Int {
        return when (category) {
            ProductCategory.FERTILIZER -> R.drawable.heji_order_fertilizer
            ProductCategory.PESTICIDE -> R.drawable.heji_order_pesticide
            ProductCategory.SEED -> R.drawable.heji_order_seed
            ProductCategory.TOOL -> R.drawable.heji_order_farm_tools
            ProductCategory.FEED -> R.drawable.heji_order_feed
            ProductCategory.OTHER -> R.drawable.heji_order_other_products
        }
    }

    /**
     * Acaricides share the insecticide icon; the when is exhaustive like the category mapping.
     */
    private fun productPrintPesticideIconRes(subcategory: PesticideSubcategory): Int {
        return when (subcategory) {
            PesticideSubcategory.ACARICIDE -> R.drawable.heji_pesticide_insecticide
            PesticideSubcategory.INSECTICIDE -> R.drawable.heji_pesticide_insecticide
            PesticideSubcategory.FUNGICIDE -> R.drawable.heji_pesticide_fungicide
            PesticideSubcategory.HERBICIDE -> R.drawable.heji_pesticide_herbicide
            PesticideSubcategory.PLANT_GROWTH_REGULATOR -> R.drawable.heji_pesticide_growth_regulator
            PesticideSubcategory.NUTRIENT -> R.drawable.heji_pesticide_nutrient
        }
    }

    /**
     * Matches exact seed subcategory strings; the three gourd spellings share one icon, and any
     * other text falls back to the generic seed icon.
     */
    private fun productPrintSeedIconRes(subcategory: String): Int {
        return when (subcategory) {
            "玉米" -> R.drawable.heji_crop_corn
            "棉花" -> R.drawable.heji_crop_cotton
            "向日葵" -> R.drawable.heji_crop_sunflower
            "菜种子" -> R.drawable.heji_seed_vegetable
            "花种子" -> R.drawable.heji_seed_flower
            "葫芦瓜" -> R.drawable.heji_crop_seed_gourd
            "籽用葫芦瓜" -> R.drawable.heji_crop_seed_gourd
            "籽用西葫芦" -> R.drawable.heji_crop_seed_gourd
            else -> R.drawable.heji_order_seed
        }
    }




    /** One delivery note per batch, each on its own page. */
    fun buildMergedDeliveryHtml(
        batches: List<Pair<DeliveryBatch, List<DeliveryItem>>>,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
        storeInfo: PrintStoreInfo? = null
    ): String = batches.joinToString("<div style=\"page-break-after: always;\"></div>") { (batch, items) ->
        buildDeliverySimpleHtml(batch, items, paperFormat, storeInfo)
    }

    /**
     * Standard formats get the image-grid delivery note; every other template kind goes to the
     * compact layout. The result is an HTML fragment with its own style block, not a full
     * document, which lets buildMergedDeliveryHtml join several with page breaks between them.
     */
    fun buildDeliverySimpleHtml(
        deliveryBatch: DeliveryBatch,
        deliveryItems: List<DeliveryItem>,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
        storeInfo: PrintStoreInfo? = null
    ): String {
        // DOT_MATRIX and SYSTEM_RECEIPT both use the compact builder, which picks its title by
        // template kind.
        if (paperFormat.templateKind != PrintTemplateKind.STANDARD) {
            return buildDeliveryCompactHtml(deliveryBatch, deliveryItems, paperFormat, storeInfo)
        }
                // 格式化日期
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The printed date is the current date, not the batch or order date.
        val dateStr = dateFormat.format(Date())
        
        // 获取订单信息
        val order = OrderRepository.getOrderById(deliveryBatch.orderId)
        
        // 构建商品项目HTML
        var totalWeight = 0.0
        // Builds a 5-column image grid. The same pass adds to totalWeight as a side effect, so the
        // weight line is only correct after this block has run.
        val itemsHtml = buildString {
            // 每行展示5个商品
            val chunkedItems = deliveryItems.chunked(5)
            
            // Example: 7 items become one row of 5 and one row of 2, and the second row is padded
            // with 3 empty cells further down.
            chunkedItems.forEach { rowItems ->
                append("<tr style=\"height: 200px;\">")
                rowItems.forEach { item ->
                    val product = ProductRepository.getProduct(item.productId)
                    // Unknown products or products without a weight add 0 kg, so the total is a
                    // lower bound when data is missing.
                    val productWeight = product?.weight ?: 0.0
                    // Example: a 40 kg product delivered 3 times adds 120 kg.
                    totalWeight += productWeight * item.quantity
                    
                    // 获取商品规格和单位
                    val specification = product?.specification ?: ""
                    // The unit prefers the product record and falls back to the delivery item's
                    // own unit.
                    val unit = product?.unit ?: item.unit ?: ""
                    
                    // 构建规格文本
                    val specText = if (specification.isNotEmpty()) "$specification" else ""
                    
                    // The film check uses the product's name, while the fertilizer check below
                    // uses the delivery item's name.
                    val isFuMo = product?.name?.contains("薄膜", ignoreCase = true) ?: false
                    
                    // Here rolls are rounded to whole numbers: 20 kg gives 20 / 14 ≈ 1.43, shown
                    // as "1". The raw quantity is printed without formatting.
                    val quantityText = if (isFuMo && unit.equals("公斤", ignoreCase = true)) {
                        val rolls = String.format("%.0f", item.quantity / 14.0)
                        "数量: ${item.quantity} $unit（ ${rolls} 卷）"
                    } else {
                        "数量: ${item.quantity} $unit"
                    }
                    
                    // Fertilizer products get their image at twice the cell width, centred
                    // vertically and clipped by the cell. Other products are scaled to fit inside
                    // the cell.
                    if (item.productName.contains(appString(R.string.category_fertilizer), ignoreCase = true) || item.productName.contains(appString(R.string.auto_l10n_1af315b5f54a), ignoreCase = true) || item.productName.contains("肥料", ignoreCase = true)) {
                        // 化肥商品：图片铺满单元格，裁切多余部分
                        append("""
                            <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                                <div class="product-item" style="display:flex; flex-direction:column; height:220px; padding:0; margin:0;">
                                    <div style="width:100%; height:180px; overflow:hidden; position:relative; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="width:200%; height:auto; max-width:none; max-height:none; position:absolute; top:50%; left:0; transform:translateY(-50%); object-fit:cover;"
                                             alt="${product?.name ?: "化肥商品"}">
                                    </div>
                                    <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                        <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${escapeHtml(item.printDisplayName())}${if (specText.isNotEmpty()) "($specText)" else ""}</div>
                                    </div>
                                    <div style="font-size:11px; color:#e53935; font-weight:bold;">$quantityText</div>
                                </div>
                            </td>
                        """.trimIndent())
                    } else {
                        // 普通商品：自适应大小
                        append("""
                            <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                                <div class="product-item" style="display:flex; flex-direction:column; height:220px; padding:0; margin:0;">
                                    <div style="width:100%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="max-width:100%; max-height:100%; object-fit:contain;"
                                             alt="${product?.name ?: "未知商品"}">
                                    </div>
                                    <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                        <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${escapeHtml(item.printDisplayName())}${if (specText.isNotEmpty()) "($specText)" else ""}</div>
                                    </div>
                                    <div style="font-size:11px; color:#e53935; font-weight:bold;">$quantityText</div>
                                </div>
                            </td>
                        """.trimIndent())
                    }
                }
                
                // 如果一行不足5个商品，添加空单元格
                val remainingCells = 5 - rowItems.size
                // Keeps every row at 5 cells so the fixed 20% widths line up across rows.
                repeat(remainingCells) {
                    append("<td style=\"width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;\"></td>")
                }
                
                append("</tr>")
            }
        }
        
                // Restock and return sections come from the order, not the batch, so every batch
                // note of the same order repeats them. Without an order both lists are empty.
                val restockRecords = order?.restockRecords ?: emptyList()
        val restockHtml = buildString {
            if (restockRecords.isNotEmpty()) {
                append(appString(R.string.auto_l10n_d3587aa6cc80))
                var totalRestockAmount = 0.0
                // Records print oldest first, each with its own table and subtotal row.
                restockRecords.sortedBy { it.createdAt }.forEach { record ->
                    val recordDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createdAt))
                    val recordRows = record.items.joinToString("\n") { item ->
                        val productName = escapeHtml(order?.let { item.printDisplayName(it) } ?: item.productName)
                        val amount = item.quantity * item.price
                        """<tr><td>$productName</td><td>${item.quantity}</td><td>${"%.2f".format(item.price)}</td><td>${"%.2f".format(amount)}</td></tr>"""
                    }
                    // The running totalRestockAmount adds up each record's subtotal, for the
                    // summary line after all records.
                    val recordTotalAmount = record.items.sumOf { it.quantity * it.price }
                    totalRestockAmount += recordTotalAmount
                    val titleReStock = appString(R.string.auto_l10n_076bdfbc0e8a); val hPriName = appString(R.string.auto_l10n_004922066efd); val hQty = appString(R.string.auto_l10n_b9ae89319036); val hPrice = appString(R.string.pe_price); val hAmt = appString(R.string.auto_l10n_f0f1ebb64309); val subTotRestock = appString(R.string.auto_l10n_ed0dec21a9cc)
                    append("""
                        <div style="font-size:13px; margin:6px 0;">$titleReStock$recordDate</div>
                        <table class="delivery-table" style="margin-top:4px;">
                            <thead>
                                <tr>
                                    <th>$hPriName</th>
                                    <th>$hQty</th>
                                    <th>$hPrice</th>
                                    <th>$hAmt</th>
                                </tr>
                            </thead>
                            <tbody>
                                $recordRows
                                <tr>
                                    <td colspan="3" style="text-align:right;font-weight:bold;">$subTotRestock</td>
                                    <td style="font-weight:bold;">¥${"%.2f".format(recordTotalAmount)}</td>
                                </tr>
                            </tbody>
                        </table>
                    """.trimIndent())
                }
                // The grand restock total is passed to appString pre-formatted to two decimals.
                append(appString(R.string.auto_l10n_b9f77e61c0a6, "%.2f".format(totalRestockAmount)))
            }
        }
        
        // 生成退货记录HTML
                val returnRecords = order?.returnRecords ?: emptyList()
        val returnHtml = buildString {
            if (returnRecords.isNotEmpty()) {
                append(appString(R.string.auto_l10n_2ecde05d02ff))
                // Return tables have no subtotal row, unlike the restock tables.
                returnRecords.sortedBy { it.createdAt }.forEach { record ->
                    val recordDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createdAt))
                    // Row amount is quantity × the order line's price. For example, 3 × 12.50 shows as 37.50.
                    val recordRows = record.items.joinToString("\n") { item ->
                        val productName = escapeHtml(order?.let { item.printDisplayName(it) } ?: item.productName)
                        /**
                         * Linear search through the order lines for each return row; a missing
                         * order or line gives price 0.0.
                         */
                        val price = order?.items?.find { it.id == item.orderItemId }?.price ?: 0.0
                        val amount = item.quantity * price
                        """<tr><td>$productName</td><td>${item.quantity}</td><td>${"%.2f".format(price)}</td><td>${"%.2f".format(amount)}</td></tr>"""
                    }
                    val titleReTurn = appString(R.string.auto_l10n_4fff37e0d6ca); val hPriName = appString(R.string.auto_l10n_004922066efd); val hQty = appString(R.string.auto_l10n_b9ae89319036); val hPrice = appString(R.string.pe_price); val hAmt = appString(R.string.auto_l10n_f0f1ebb64309)
                    append("""
                        <div style="font-size:13px; margin:6px 0;">$titleReTurn$recordDate</div>
                        <table class="delivery-table" style="margin-top:4px;">
                            <thead>
                                <tr>
                                    <th>$hPriName</th>
                                    <th>$hQty</th>
                                    <th>$hPrice</th>
                                    <th>$hAmt</th>
                                </tr>
                            </thead>
                            <tbody>
                                $recordRows
                            </tbody>
                        </table>
                    """.trimIndent())
                }
            }
        }
        
                order?.remarks
        
        // 生成欠款信息HTML
        val unpaidAmount = (order?.totalAmount ?: 0.0) - (order?.paidAmount ?: 0.0)
        // The unpaid amount is the order's stored totalAmount minus paidAmount, and its badge is
        // shown only when positive. A missing order gives 0 − 0, so no badge.
        val unpaidAmountHtml = if (unpaidAmount > 0.0) {
            val labelUnPaid = appString(R.string.auto_l10n_58446d187b64)
            """<span class="unpaid-amount">$labelUnPaid ¥${"%.2f".format(unpaidAmount)}</span>"""
        } else {
            ""
        }
        
        // 构建完整HTML
        return """
        <div class="delivery-container">
                <style>
                @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                * { box-sizing: border-box; }
                .delivery-container {
                    max-width: 100%;
                    margin: 0 auto;
                    border: 1px solid #e0e0e0;
                    padding: 15px;
                    background-color: white;
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                }
                .delivery-header { text-align: center; margin-bottom: 10px; border-bottom: 2px solid #2196F3; padding-bottom: 5px; }
                .delivery-info { display: flex; flex-wrap: wrap; margin-bottom: 10px; border: 1px solid #eee; padding: 5px; background-color: #f9f9f9; }
                .info-item { width: 50%; padding: 3px; }
                .info-row { display: flex; }
                .info-label { font-weight: bold; width: 70px; font-size: 14px; }
                .info-value { flex: 1; font-size: 14px; }
                .delivery-table { width: 100%; table-layout: fixed; border-collapse: collapse; margin-bottom: 10px; }
                .delivery-table th, .delivery-table td { border: 1px solid #ddd; padding: 8px; width: 25%; text-align: left; vertical-align: top; }
                .delivery-section-title { color: #2196F3; border-bottom: 1px solid #eee; padding-bottom: 5px; margin: 10px 0; font-size: 16px; }
                .product-item { display: flex; flex-direction: column; align-items: center; justify-content: center; width: 100%; margin: 0; padding: 0; height: 200px; }
                .product-image { width: 100% !important; height: 100% !important; max-width: 100% !important; margin: 0 !important; padding: 0 !important; display: block; border: none; object-fit: cover; border-radius: 0; position: static; }
                .product-name { font-weight: bold; font-size: 12px; margin-top: 5px; text-align: center; width: 100%; height: 32px; line-height: 16px; overflow: hidden; text-overflow: ellipsis; }
                .product-quantity { font-size: 14px; color: #e53935; margin-top: 5px; text-align: center; font-weight: bold; }
                .signatures { display: flex; justify-content: space-between; margin-top: 15px; font-size: 14px; }
                .total-weight { margin-top: 15px; padding: 10px; background-color: #f9f9f9; border: 1px solid #eee; font-size: 14px; font-weight: bold; text-align: right; }
                .unpaid-amount { color: #e53935; font-weight: bold; display: inline-block; margin-left: 20px; background-color: #ffebee; padding: 3px 8px; border-radius: 4px; }
                .remarks { margin: 10px 0; padding: 10px; border: 1px solid #bbdefb; background-color: #f5f9ff; font-size: 14px; border-radius: 4px; }
                </style>
            
            <div class="delivery-header">
                <h2>${appString(R.string.auto_l10n_ac281a3cccad)}</h2>
                </div>
                
            <div class="delivery-info">
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_9864161e0ffe)}</div><div class="info-value">${order?.orderNumber ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_3619ed22af6a)}</div><div class="info-value">${deliveryBatch.batchNumber}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_56300564f016)}</div><div class="info-value">${order?.customerName ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_24f6419a4fcc)}</div><div class="info-value">${order?.customerPhone ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_3d589b9b7f8a)}</div><div class="info-value">${order?.address ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_b2778afe0187)}</div><div class="info-value">${dateStr}</div></div></div>
            </div>
            
            <h3 class="delivery-section-title">${appString(R.string.dbc_product_list)}</h3>
            <table class="delivery-table"><tbody>${itemsHtml}</tbody></table>
            
            ${restockHtml}
            ${returnHtml}
            
            <div class="total-weight">${appString(R.string.auto_l10n_da40f38f1471)} ${String.format("%.1f", totalWeight)} KG ${unpaidAmountHtml}</div>
            
            <div style="display:flex; justify-content:space-between;">
                <div><p style="font-size:14px;">${appString(R.string.auto_l10n_7f86cd83cf9b)}</p><div style="border:1px solid #ddd; height:60px; width:200px;"></div></div>
                <div><p style="font-size:14px;">${appString(R.string.auto_l10n_a0460ed1674c)}</p><div style="border:1px solid #ddd; height:60px; width:200px;"></div></div>
            </div>
            
            <div style="margin-top:20px; text-align:center;"><p style="font-size:12px;">*${appString(R.string.auto_l10n_9e5cc2f0d108)}</p></div>
        </div>
        """.trimIndent()
    }


    /**
     * Compact delivery batch page: meta table, items table, totals, remarks,
     * signature line and footer.
     */
    private fun buildDeliveryCompactHtml(
        deliveryBatch: DeliveryBatch,
        deliveryItems: List<DeliveryItem>,
        paperFormat: PrintPaperFormat,
        storeInfo: PrintStoreInfo? = null
    ): String {
        // The compact note prints the current time as its print date.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // The order is optional. Batch fields are used first, so the note still renders when the
        // order lookup returns null.
        val order = OrderRepository.getOrderById(deliveryBatch.orderId)
        // Blank names count as missing; with no store info and no order this is "".
        val storeLabel = storeInfo?.name?.takeIf { it.isNotBlank() }
            ?: order?.storeName?.takeIf { it.isNotBlank() }
            .orEmpty()

        val itemRows = buildString {
            deliveryItems.forEachIndexed { index, item ->
                val total = item.price * item.quantity
                // A blank display name is replaced with a localized fallback so the row is never
                // empty.
                val displayName = item.printDisplayName().ifBlank { appString(R.string.auto_l10n_81918f2f9c19) }
                append(
                    """${index + 1}${escapeHtml(displayName)}</td>
                        <td class="num">${item.quantity}${escapeHtml(item.unit)}</td>
                        <td class="num">${formatMoney(item.price)}</td>
                        <td class="num">${formatMoney(total)}""".trimIndent()
                )
            }
            // With no items, a single full-width message row is added in place of item rows.
            if (deliveryItems.isEmpty()) {
                append("<tr><td colspan=\"5\" class=\"empty\">" + appString(R.string.delivery_print_empty_batch))
            }
        }

        // The batch total uses the delivery items' own prices, not the order's totals.
        val totalAmount = deliveryItems.sumOf { it.price * it.quantity }
        // Customer name, phone and address each prefer the batch's value and fall back to the
        // order; blank counts as missing at each step.
        val customerName = (deliveryBatch.customerName.takeIf { it.isNotBlank() }
            ?: order?.customerName.orEmpty()).ifBlank { "" }
        val customerPhone = (deliveryBatch.customerPhone.takeIf { it.isNotBlank() }
            ?: order?.customerPhone.orEmpty()).ifBlank { "" }
        val deliveryAddress = (deliveryBatch.destinationAddress.takeIf { it.isNotBlank() }
            ?: order?.address.orEmpty()).ifBlank { "" }
        // deliveryPerson wins over assignedDriver; both blank gives "".
        val driverName = deliveryBatch.deliveryPerson
            ?.takeIf { it.isNotBlank() }
            ?: deliveryBatch.assignedDriver.takeIf { it.isNotBlank() }.orEmpty()
        // Batch remarks, delivery remarks and order remarks are joined after dropping blanks and
        // exact duplicates. If the batch and the order share the same remark text, it prints once.
        val remarks = listOf(
            deliveryBatch.remarks,
            deliveryBatch.deliveryRemarks,
            order?.remarks.orEmpty()
        ).filter { it.isNotBlank() }.distinct().joinToString("")

        val titleFontPt = paperFormat.titleFontPt
        val bodyFontPt = paperFormat.bodyFontPt
        // Receipt printers get the receipt title; other non-standard formats keep the delivery
        // note title.
        val documentTitle = if (paperFormat.templateKind == PrintTemplateKind.SYSTEM_RECEIPT) {
            appString(R.string.delivery_print_receipt_title)
        } else {
            appString(R.string.auto_l10n_ac281a3cccad)
        }
        val orderNoLabel = appString(R.string.delivery_print_order_no)
        val batchLabel = appString(R.string.inv_tab_batches)
        val customerLabel = appString(R.string.home_quick_customer)
        val phoneLabel = appString(R.string.odc_phone)
        val addressLabel = appString(R.string.auto_l10n_3d589b9b7f8a).trimEnd(*charArrayOf())
        val driverLabel = appString(R.string.delivery_driver)
        val warehouseLabel = appString(R.string.warehouse_label, "").trimEnd(*charArrayOf())
        val warehouseValue = deliveryBatch.warehouseName?.takeIf { it.isNotBlank() }.orEmpty()
        val printDateLabel = appString(R.string.auto_l10n_b2778afe0187).trimEnd(*charArrayOf())
        val itemNameLabel = appString(R.string.product_name)
        val qtyLabel = appString(R.string.product_qty_label)
        val unitPriceLabel = appString(R.string.unit_price_label)
        val amountLabel = appString(R.string.bluetooth_receipt_amount)
        val totalAmountLabel = appString(R.string.delivery_print_batch_total)
        val remarksText = remarks.ifBlank { "" }
        val receivedRemarkLabel = appString(R.string.auto_l10n_7f86cd83cf9b)
        val receiverLabel = appString(R.string.auto_l10n_a0460ed1674c)
        val footerBrand = appString(R.string.delivery_print_compact_footer)

        // The footer font is the body size minus 1.5 pt with a floor of 7 pt: a 9 pt body gives
        // 7.5 pt, an 8 pt body gives 7.0 pt.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>$documentTitle ${escapeHtml(deliveryBatch.batchNumber)}</title>
                <style>
                    @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                    * { box-sizing: border-box; color: #000; }
                    body {
                        margin: 0;
                        padding: 0;
                        font-family: "SimSun", "Songti SC", "Noto Serif SC", "Microsoft YaHei", serif;
                        font-size: ${bodyFontPt}pt;
                        line-height: 1.35;
                    }
                    h1 { margin: 0 0 2mm; font-size: ${titleFontPt}pt; text-align: center; letter-spacing: .12em; }
                    .store { text-align: center; font-weight: 700; }
                    .meta { width: 100%; border-collapse: collapse; margin: 2mm 0 3mm; }
                    .meta td { padding: 1.1mm 1.4mm; border: .25mm solid #000; vertical-align: top; }
                    .label { width: 18%; font-weight: 700; white-space: nowrap; background: #f3f3f3; }
                    table.items { width: 100%; border-collapse: collapse; table-layout: fixed; }
                    table.items th, table.items td { border: .25mm solid #000; padding: 1.2mm 1mm; }
                    table.items th { font-weight: 700; background: #eee; }
                    .num { text-align: right; white-space: nowrap; }
                    .empty { text-align: center; }
                    .totals { margin-top: 2mm; text-align: right; font-weight: 700; }
                    .sign { width: 100%; margin-top: 6mm; border-collapse: collapse; }
                    .sign td { width: 50%; padding-top: 8mm; }
                    .footer { text-align: center; margin-top: 3mm; font-size: ${max(7.0, bodyFontPt - 1.5)}pt; }
                </style>
            </head>
            <body>
                <div class="store">${escapeHtml(storeLabel)}</div>
                <h1>$documentTitle</h1>
                <table class="meta">
                    <tr><td class="label">${escapeHtml(orderNoLabel)}${escapeHtml(order?.orderNumber.orEmpty())}</td><td class="label">${escapeHtml(batchLabel)}${escapeHtml(deliveryBatch.batchNumber)}${escapeHtml(customerLabel)}${escapeHtml(customerName)}</td><td class="label">${escapeHtml(phoneLabel)}${escapeHtml(customerPhone)}${escapeHtml(addressLabel)}</td><td colspan="3">${escapeHtml(deliveryAddress)}${escapeHtml(driverLabel)}${escapeHtml(driverName)}</td><td class="label">${escapeHtml(warehouseLabel)}${escapeHtml(warehouseValue)}${escapeHtml(printDateLabel)}</td><td colspan="3">${dateFormat.format(Date())}</td></tr>
                </table>
                <table class="items">
                    <thead>
                        <tr>
                            <th style="width:8%">#</th>
                            <th>${escapeHtml(itemNameLabel)}</th>
                            <th style="width:16%">${escapeHtml(qtyLabel)}</th>
                            <th style="width:16%">${escapeHtml(unitPriceLabel)}</th>
                            <th style="width:18%">${escapeHtml(amountLabel)}$itemRows</tbody>
                </table>
                <div class="totals">${escapeHtml(totalAmountLabel)}${formatMoney(totalAmount)}</div>
                <div>${escapeHtml(appString(R.string.auto_l10n_400b393cae58, remarksText))}</div>
                <table class="sign">
                    <tr>
                        <td>${escapeHtml(receivedRemarkLabel)}${escapeHtml(receiverLabel)}______________</td>
                    </tr>
                </table>
                <div class="footer">${escapeHtml(footerBrand)}</div>
            </body>
            </html>
        """.trimIndent()
    }

    private fun formatMoney(value: Double): String {
        val locale = Locale.getDefault()
        return String.format(locale, "", value)
    }



    /**
     * 生成合并打印的HTML
     * 商品数量用 红色 表示
     */
    fun buildMergedItemsHtml(orders: List<Order>): String {
        // Combines the items of several orders into one picking sheet with a 5-column image grid
        // and a total weight.
        val stringBuilder = StringBuilder()

        // Weight is added up per order item before merging, so the total equals the sum over all
        // orders.
        var totalWeight = 0.0

        // 1. 合并商品数据
        val mergedItems = mutableMapOf<String, ItemWithQuantity>()
        // Each order item triggers a ProductRepository lookup for its weight, and the image pass
        // below looks the product up again.
        orders.forEach { order ->
            order.items.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)
                val itemWeight = product?.weight ?: 0.0
                totalWeight += itemWeight * item.quantity

                // 按商品ID+单位生成唯一key
                val key = "${item.productId}_${item.unit}"
                // Items merge when productId and unit both match. The same product sold by the bag
                // and by the kilogram stays as two cells. The first item's display name is kept.
                if (mergedItems.containsKey(key)) {
                    mergedItems[key]!!.quantity += item.quantity
                } else {
                    // quantity is a var on ItemWithQuantity so later matches can add to it in
                    // place.
                    mergedItems[key] = ItemWithQuantity(
                        productId = item.productId,
                        productName = item.printDisplayName(),
                        quantity = item.quantity,
                        unit = item.unit
                    )
                }
            }
        }

        // 2. 生成5列表格
        val itemsPerRow = 5
        // Cells appear in first-seen order, because mutableMapOf keeps insertion order.
        val mergedList = mergedItems.values.toList()
        // Rows of 5, padded below with empty cells like the delivery note grid.
        mergedList.chunked(itemsPerRow).forEach { row ->
            stringBuilder.append("<tr style=\"height: 200px;\">") // 基础高度
            row.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)
                val productSpec = product?.specification ?: ""
                // 针对不同商品使用不同的图片处理方式
                val imageStyle = if (item.productName.contains(appString(R.string.category_fertilizer), ignoreCase = true) ||
                    item.productName.contains(appString(R.string.auto_l10n_1af315b5f54a), ignoreCase = true) ||
                    item.productName.contains("肥料", ignoreCase = true)) {
                    // 肥料：放大2倍，居中裁切
                    """
                                    <div style="width:100%; height:180px; overflow:hidden; position:relative; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="width:200%; height:auto; max-width:none; max-height:none; position:absolute; top:50%; left:0; transform:translateY(-50%); object-fit:cover;"
                                             alt="${TextUtils.htmlEncode(product?.name ?: "化肥商品")}">
                                    </div>
                                    """
                } else {
                    // 其他商品：正常显示
                    """
                                    <div style="width:100%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="max-width:100%; max-height:100%; object-fit:contain;"
                                             alt="${TextUtils.htmlEncode(product?.name ?: "未知商品")}">
                                    </div>
                                    """
                }

                // 红色表示商品数量
                val quantityDisplay = if (item.productName.contains("薄膜", ignoreCase = true) &&
                    item.unit.equals("公斤", ignoreCase = true)) {
                    // Whole rolls at 14 kg each: 30 kg gives 2.14, printed as "2".
                    val cubicMeters = item.quantity / 14.0
                    val formattedCubicMeters = String.format("%.0f", cubicMeters)
                    "数量: ${formatStandardQuantity(item.quantity)} ${item.unit}（ $formattedCubicMeters 卷）"
                } else {
                    "数量: ${formatStandardQuantity(item.quantity)} ${item.unit}"
                }

                // Name, spec and quantity text are HTML-encoded with TextUtils.htmlEncode before
                // they go into the cell.
                stringBuilder.append("""
                        <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                            <div class="product-item" style="display:flex; flex-direction:column; height:220px; padding:0; margin:0;">
                                ${imageStyle}
                                <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                    <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${TextUtils.htmlEncode(item.productName)}${if (productSpec.isNotEmpty()) "(${TextUtils.htmlEncode(productSpec)})" else ""}</div>
                                </div>
                                <div style="font-size:11px; color:#e53935; font-weight:bold;">${TextUtils.htmlEncode(quantityDisplay)}</div>
                            </div>
                        </td>
                    """.trimIndent())
            }
            // 补全空列
            val emptyCells = itemsPerRow - row.size
            // Example: 12 merged items leave a last row of 2 and add 3 empty cells.
            repeat(emptyCells) {
                stringBuilder.append("""<td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;"></td>""")
            }
            stringBuilder.append("</tr>")
        }

        // The fragment has no @page rule or html wrapper; the caller decides how it is embedded.
        val itemsHtml = stringBuilder.toString()

        // 3. 构建最终HTML，增加图片样式
        return """
        <div class="merged-container">
            <style>
                .merged-container {
                    padding: 15px;
                    border: 1px solid #90caf9;
                    background-color: white;
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                    box-shadow: 0 2px 5px rgba(0,0,0,0.05);
                }
                .merged-header {
                    text-align: center;
                    margin-bottom: 20px;
                    background-color: #e3f2fd;
                    padding: 10px;
                    border-radius: 4px;
                }
                .merged-title {
                    font-size: 18px;
                    margin: 5px 0;
                    color: #1565c0;
                }
                .delivery-section-title {
                    color: #2196F3;
                    border-bottom: 1px solid #eee;
                    padding-bottom: 5px;
                    margin: 10px 0;
                    font-size: 16px;
                }
                .delivery-table {
                    width: 100%;
                    table-layout: fixed;
                    border-collapse: collapse;
                    margin-bottom: 10px;
                }
                .delivery-table th, .delivery-table td {
                    border: 1px solid #ddd;
                    padding: 2px;
                    width: 20%;
                    text-align: left;
                    vertical-align: top;
                }
                .product-item {
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    justify-content: flex-start;
                    width: 100%;
                    margin: 0;
                    padding: 0;
                    height: 200px; /* ${appString(R.string.auto_l10n_0193c2d0a3eb)} */
                }
                .product-image {
                    width: 100% !important;
                    height: 100% !important;
                    max-width: 100% !important;
                    margin: 0 !important;
                    padding: 0 !important;
                    display: block;
                    border: none;
                    object-fit: cover; /* ${appString(R.string.auto_l10n_a3754f4e17b8)} */
                    border-radius: 0;
                    position: static;
                }
                ${CustomPrintStyleGenerator.getProductNameStyle()}
                .product-quantity {
                    font-size: 14px;
                    color: #e53935;
                    margin-top: 5px;
                    text-align: center;
                    font-weight: bold;
                }
                .total-weight {
                    margin-top: 15px;
                    padding: 10px;
                    background-color: #f9f9f9;
                    border: 1px solid #eee;
                    font-size: 14px;
                    font-weight: bold;
                    text-align: right;
                }
            </style>
            <div class="merged-header">
                <h2 class="merged-title">${appString(R.string.auto_l10n_d1eec9a53729)}</h2>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_2f39527240c7)} ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())}</p>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_f56d63e50237)} ${orders.joinToString(", ") { TextUtils.htmlEncode(it.orderNumber) }}</p>
            </div>
            
            <h3 class="delivery-section-title">${appString(R.string.auto_l10n_b0bbf844b8ed)}</h3>
            <table class="delivery-table">
                <tbody>
                    ${itemsHtml}
                </tbody>
            </table>
            
            <div class="total-weight">
                ${appString(R.string.auto_l10n_da40f38f1471)} ${String.format("%.1f", totalWeight)} KG
            </div>
            
            <div style="margin-top:40px; font-size:16px;">
                <p>${appString(R.string.auto_l10n_11c6817336a9)}_____________________</p>
            </div>
        </div>
        """
    }

    /**
     * 构建商品列表表格
     */
    private fun buildItemsTableHtml(items: List<OrderItem>): String {
        // Six-column item table used by the combined multi-order page; the columns follow the
        // standard order template but the table has no class names for applyPrintConfig to use.
        val stringBuilder = StringBuilder()

        items.forEachIndexed { index, item ->
            val itemNumber = index + 1
            val product = ProductRepository.getProductById(item.productId)

            // Missing products and failed images both end up as the product placeholder.
            val imageBase64 = product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG
            val imgTag = """<img src="$imageBase64" style="width: 40px; height: 40px; object-fit: contain;" />"""

            if (item.productName.contains("薄膜", ignoreCase = true) &&
                item.unit.equals("公斤", ignoreCase = true)) {
                // Two-decimal roll count at 14 kg per roll: 28 kg gives 2.00.
                val cubicMeters = item.quantity / 14.0
                val formattedCubicMeters = String.format("%.2f", cubicMeters)
                // 薄膜商品：额外显示换算数量
                stringBuilder.append(
                    """
                        <tr>
                            <td>${itemNumber}</td>
                            <td style="text-align: center;">${imgTag}</td>
                            <td>${TextUtils.htmlEncode(item.printDisplayName())}</td>
                            <td>${item.quantity} ${TextUtils.htmlEncode(item.unit)}（ $formattedCubicMeters ${appString(R.string.auto_l10n_cbda8a27f194)}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent()
                )
            } else {
                // 普通商品
                stringBuilder.append(
                    """
                        <tr>
                            <td>${itemNumber}</td>
                            <td style="text-align: center;">${imgTag}</td>
                            <td>${TextUtils.htmlEncode(item.printDisplayName())}</td>
                            <td>${item.quantity} ${TextUtils.htmlEncode(item.unit)}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent()
                )
            }
        }

        val tableRowsHtml = stringBuilder.toString()

        // The header widths add up to 100%: 6 + 14 + 30 + 20 + 15 + 15.
        return """
        <table>
            <thead>
                <tr>
                    <th width="6%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                    <th width="14%">${appString(R.string.auto_l10n_be8da62ea113)}</th>
                    <th width="30%">${appString(R.string.pe_product_name)}</th>
                    <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                    <th width="15%">${appString(R.string.pe_price)}</th>
                    <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                </tr>
            </thead>
            <tbody>
                ${tableRowsHtml}
            </tbody>
        </table>
        """
    }


    /**
     * 专门为产品加载图片
     * @param product 产品对象
     * @return base64编码的图片字符串
     */
    fun loadProductImageAsBase64(product: Product): String {
        // 尝试加载产品的imageUri
        val base64 = loadImageAsBase64(product.imageUri)
        // PLACEHOLDER_IMG comes back from every failure path of loadImageAsBase64, so comparing
        // strings is how a failed load is told apart from a real image.
        if (base64 != PLACEHOLDER_IMG) {
            return base64
        }

        // 如果imageUri没有图片，尝试imageUrl
        val base64FromUrl = loadImageAsBase64(product.imageUrl)
        // imageUrl is tried only when imageUri failed, so a working local copy never triggers a
        // network request.
        if (base64FromUrl != PLACEHOLDER_IMG) {
            return base64FromUrl
        }

        // 如果都没有图片，返回产品专用占位图
        return PRODUCT_PLACEHOLDER_IMG
    }

    /**
     * 按URI方案加载图片并转为base64
     * @param imageUri 图片地址（网络、content、file、本地路径或服务器相对路径）
     * @return base64编码的图片字符串，失败时返回占位图
     */
    fun loadImageAsBase64(imageUri: String?): String {
        // Null and empty input return the generic placeholder at once, without parsing or logging.
        if (imageUri.isNullOrEmpty()) {
            return PLACEHOLDER_IMG
        }
        return try {
            // The parsed Uri is used for content and file schemes; the other branches work on the
            // raw string.
            val uri = Uri.parse(imageUri)
            Log.d(TAG, "正在加载图片: $imageUri, URI方案: ${uri.scheme}")

            var bitmap: Bitmap? = null
            when {
                // The prefix test covers both http and https.
                imageUri.startsWith("http") -> bitmap = loadFromNetwork(imageUri)
                imageUri.startsWith("content:") -> bitmap = loadFromContentUri(uri)
                // A file URI without a path leaves bitmap null, which falls through to the
                // placeholder.
                imageUri.startsWith("file:") -> {
                    val path = uri.path
                    if (path != null) {
                        bitmap = BitmapFactory.decodeFile(path)
                    }
                }
                // Absolute paths are decoded straight from disk; decodeFile returns null for
                // missing or unreadable files.
                imageUri.startsWith("/") -> bitmap = BitmapFactory.decodeFile(imageUri)
                else -> {
                    // 先按本地路径尝试，失败再按服务器相对路径加载
                    try {
                        // The inner try keeps a decode exception from skipping the network
                        // fallback below.
                        bitmap = BitmapFactory.decodeFile(imageUri)
                    } catch (e: Exception) {
                    }
                    if (bitmap == null) {
                        // A relative value that is not a readable local file is treated as a
                        // server path and turned into a full URL by ApiConfig.getImageUrl.
                        bitmap = loadFromNetwork(ApiConfig.getImageUrl(imageUri))
                    }
                }
            }

            // Successful loads are re-encoded as JPEG data URIs; every miss returns the same
            // placeholder constant.
            if (bitmap != null) {
                bitmapToBase64(bitmap)
            } else {
                Log.e(TAG, "无法加载图片: $imageUri")
                PLACEHOLDER_IMG
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败: $imageUri", e)
            PLACEHOLDER_IMG
        }
    }

    /**
     * 从网络加载图片
     * @param imageUrl 图片URL
     * @return Bitmap或null
     */
    private fun loadFromNetwork(imageUrl: String): Bitmap? {
        // Any failure, including the URL constructor, connection, reading or decoding, is logged
        // and returns null, so callers fall back to a placeholder.
        return try {
            Log.d(TAG, "从网络加载图片: $imageUrl")

            // 设置网络策略，允许在主线程进行网络操作
            val oldPolicy = StrictMode.getThreadPolicy()
            // Network is allowed on this thread only for the duration of the request; the previous
            // policy is put back in the outer finally even when the request throws.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitNetwork().build())

            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                // Five-second connect and read timeouts limit how long one image can stall
                // building a document.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // 设置请求头
                connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")

                connection.connect()

                val bytes = try {
                    val inputStream = connection.inputStream
                    // use closes the stream after reading the whole body into memory. The inner
                    // finally disconnects whether or not the read succeeded.
                    inputStream.use { it.readBytes() }
                } finally {
                    // The connection is released before decoding, since decoding works from the
                    // byte array alone.
                    connection.disconnect()
                }

                // 解码位图
                decodeSampledBitmap(bytes, 200, 200)
            } finally {
                // 恢复原来的策略
                StrictMode.setThreadPolicy(oldPolicy)
            }
        } catch (e: Exception) {
            Log.e(TAG, "网络图片加载异常: ${e.message}")
            null
        }
    }




    /**
     * 从content:URI加载图片
     */
    private fun loadFromContentUri(uri: Uri): Bitmap? {
        // Content URIs can lose their read permission after a restart or after the granting app
        // ends; that SecurityException is logged on its own so it can be told apart from other
        // failures.
        return try {
            Log.d(TAG, "从content:URI加载: $uri")
            // openInputStream can return null; the safe calls then make the whole result null.
            val inputStream = context.contentResolver.openInputStream(uri)
            val bytes = inputStream?.use { it.readBytes() }
            bytes?.let { decodeSampledBitmap(it, 200, 200) }
        } catch (e: SecurityException) {
            Log.e(TAG, "content URI 权限已过期: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "从content URI加载失败: ${e.message}")
            null
        }
    }

    private fun decodeSampledBitmap(bytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap? {
        // The first decode pass with inJustDecodeBounds only fills outWidth and outHeight and
        // allocates no pixels.
        val options = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // The second pass decodes at the chosen subsampling, so a large photo never has to be
        // fully decoded in memory.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it stay at or above the
     * request. Example: 1600 × 1200 with a 200 × 200 request gives halves 800 and 600; sizes 2 and
     * 4 pass, 8 fails (150 < 200), so the result is 4 and a 400 × 300 bitmap.
     */
    private fun calculateInSampleSize(options: android.graphics.BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1
        // Images already within the requested size keep a sample size of 1 and decode at full
        // resolution.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Sample sizes stay powers of two.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Bitmap转换为Base64 data URI
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        // The bitmap is recycled at the end, so callers must not touch it after this call.
        Log.d(TAG, "成功加载图片，大小: ${bitmap.width}x${bitmap.height}")
        val outputStream = ByteArrayOutputStream()
        // JPEG at quality 80 keeps embedded photos small; any transparency is lost in JPEG.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        // Base64.DEFAULT adds line breaks to the output, unlike the NO_WRAP used for QR codes and
        // drawables.
        val base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        // Frees the native pixel memory at once, since the only result needed is the encoded
        // string.
        bitmap.recycle()
        return "data:image/jpeg;base64,$base64"
    }

    /**
     * 生成客户维度统计报表 HTML
     * 针对特定客户的对账、发货、未结汇统计报表
     */
    fun buildCustomerStatisticsHtml(
        customer: Customer,
        orders: List<Order>,
        filterDesc: String = "全部",
        showProductImages: Boolean = true,
        showOrderDetail: Boolean = true,
        showDeliveryDetail: Boolean = true,
        config: ResolvedPrintConfig? = null
    ): String {
        // The same formatter is passed into buildCustomerOrderDetailHtml, so the header and the
        // order detail share one date style.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val currentDate = dateFormat.format(Date())

        // 基础统计计算
        val totalCount = orders.size
        // Headline totals come from the order extension functions, not from adding up items.
        val totalAmount = orders.sumOf { it.effectiveReceivableAmount() }
        val paidAmount = orders.sumOf { it.effectivePaidAmount() }
        val unpaidAmount = orders.sumOf { it.outstandingAmount() }

        // 加购统计
        val allRestockRecords = orders.flatMap { it.restockRecords }
        // Restock records and items are flattened across all orders for the summary boxes.
        val allRestockItems = allRestockRecords.flatMap { it.items }
        val restockTotalAmount = allRestockItems.sumOf { it.price * it.quantity }

        // 退货统计
        val allReturnRecords = orders.flatMap { it.returnRecords }
        val allReturnItems = allReturnRecords.flatMap { it.items }
        // Return quantity is summed regardless of unit, and is later shown rounded to a whole
        // number of pieces.
        val returnTotalQty = allReturnItems.sumOf { it.quantity }

        // 按商品汇总统计
        data class ProdSummary(val name: String, val unit: String, var qty: Double, var amount: Double)

        // Keys are productId + unit for order lines and orderItemId + unit for restock lines.
        // ProdSummary's qty and amount are vars so repeats add up in place.
        val productStats = mutableMapOf<String, ProdSummary>()
        for (order in orders) {
            for (item in order.items) {
                val name = item.printDisplayName()
                // Example: two orders each with 10 bags of the same product give one summary row
                // of 20 bags with both subtotals added.
                val key = "${item.productId}_${item.unit}"
                val existing = productStats[key]
                if (existing != null) {
                    existing.qty += item.quantity
                    existing.amount += item.subTotal
                } else {
                    productStats[key] = ProdSummary(name, item.unit, item.quantity, item.subTotal)
                }
            }
            // 加购商品也纳入统计
            for (rr in order.restockRecords) {
                for (item in rr.items) {
                    val name = item.printDisplayName(order)
                    // Restock items are keyed by the order line they refer to, so repeated
                    // restocks of one line add up in one row.
                    val key = "${item.orderItemId}_${item.unit}"
                    val existing = productStats[key]
                    if (existing != null) {
                        existing.qty += item.quantity
                        existing.amount += item.price * item.quantity
                    } else {
                        productStats[key] = ProdSummary(name, item.unit, item.quantity, item.price * item.quantity)
                    }
                }
            }
        }
        val productSummaryList = productStats.values.toList() // 商品名称，单位，数量，金额

        // 构建商品汇总表
        val productSummaryTableHtml = run {
            val sb = StringBuilder()
            // The column count is passed to the footer rows through appString so their labels can
            // span the name or image columns.
            val colCount = if (showProductImages) 4 else 3
            if (productSummaryList.isNotEmpty()) {
                // The table opening comes from localized resources, with the image header cell
                // only added when images are shown.
                sb.append(appString(R.string.auto_l10n_5c4e55a8fe06))
                if (showProductImages) sb.append(appString(R.string.auto_l10n_8a6f6cd5a1e0))
                sb.append(appString(R.string.auto_l10n_cadf9557d620))
                for ((index, ps) in productSummaryList.withIndex()) {
                    // 通过商品名称在 ProductRepository 中查找商品以获取图片
                    val product = ProductRepository.getAllProducts().find { it.name == ps.name }
                    // The product is found by comparing product.name with the summary's display
                    // name; when nothing matches, the row gets the product placeholder.
                    val imgSrc = if (product != null) {
                        loadProductImageAsBase64(product) ?: PRODUCT_PLACEHOLDER_IMG
                    } else {
                        PRODUCT_PLACEHOLDER_IMG
                    }
                    sb.append("<tr><td>${index + 1}</td>")
                    if (showProductImages) sb.append("<td style=\"text-align:center;\"><img src=\"$imgSrc\" style=\"width:36px;height:36px;object-fit:contain;\"/></td>")
                    sb.append("<td>${ps.name}</td><td>${"%.1f".format(ps.qty)} ${ps.unit}</td><td>¥${String.format("%.2f", ps.amount)}</td></tr>")
                }
                // The total row adds up every summary row before returns are subtracted.
                sb.append(appString(R.string.auto_l10n_433a9111802f, colCount, String.format("%.2f", productSummaryList.sumOf { it.amount })))
                // 退货折扣行 + 总计行
                // 计算退货折扣额：基于退货商品在原订单中的单价 × 退货数量
                val returnAmount = allReturnItems.sumOf { returnItem ->
                    val orgItem = orders.flatMap { it.items }.find { it.id == returnItem.orderItemId }
                    val unitPrice = orgItem?.price ?: 0.0
                    unitPrice * returnItem.quantity
                }
                // The return and net total rows appear only when returns have a positive value.
                // Example: rows totalling 800.00 and returns of 45.00 print a net of 755.00.
                if (returnAmount > 0) {
                    sb.append(appString(R.string.auto_l10n_86eeca5fbb1b, colCount, String.format("%.2f", returnAmount)))
                    sb.append(appString(R.string.auto_l10n_2fffbe07df31, colCount, String.format("%.2f", productSummaryList.sumOf { it.amount } - returnAmount)))
                }
                sb.append("</tbody></table>")
            }
            sb.toString()
        }

        // 订单详情列表
        val orderDetailHtml = buildCustomerOrderDetailHtml(orders, totalCount, dateFormat, showOrderDetail, showDeliveryDetail)

        // 加购/退货统计区（独立分块网格）
        val extraStatsHtml = buildString {
            // Each box appears only when it has data; the grid's column count equals the number of
            // boxes shown, from 1 to 3.
            val showRestock = allRestockRecords.isNotEmpty()
            val showReturn = allReturnRecords.isNotEmpty()
            val deliveredBatches = orders.flatMap { it.deliveryBatches }.count { it.deliveryStatus == DeliveryStatus.DELIVERED }
            val shippingBatches = orders.flatMap { it.deliveryBatches }.count { it.deliveryStatus == DeliveryStatus.IN_PROGRESS }
            // Orders with no delivery batches at all count as not shipped; batches in other
            // statuses are in neither count.
            val notShippedOrders = orders.count { o -> o.deliveryBatches.isEmpty() }
            // 有配送批次或未配送订单时展示配送统计
            val showDelivery = orders.flatMap { it.deliveryBatches }.isNotEmpty() || notShippedOrders > 0
            // Nothing is emitted when there are no restocks, no returns and no delivery data, so
            // no empty grid is left behind.
            if (showRestock || showReturn || showDelivery) {
                val sections = listOfNotNull(
                    if (showRestock) 1 else null,
                    if (showReturn) 1 else null,
                    if (showDelivery) 1 else null
                ).size
                // 一级分块容器
                append("<div style=\"display:grid;grid-template-columns:repeat($sections,1fr);gap:8px;margin-bottom:14px;\">")

                if (showRestock) {
                    append("<div class=\"extra-box\" style=\"background:#e8f5e9;\"><div style=\"font-weight:bold;color:#2E7D32;\">加购</div><div>${allRestockRecords.size} 次 · ¥${String.format("%.2f", restockTotalAmount)}</div></div>")
                }
                if (showReturn) {
                    append("<div class=\"extra-box\" style=\"background:#ffebee;\"><div style=\"font-weight:bold;color:#C62828;\">退货</div><div>${allReturnRecords.size} 次 · ${String.format("%.0f", returnTotalQty)} 件</div></div>")
                }
                if (showDelivery) {
                    append("<div class=\"extra-box\" style=\"background:#e3f2fd;\"><div style=\"font-weight:bold;color:#1565C0;\">配送</div>" +
                        "<div>已送达 $deliveredBatches 批" +
                        (if (shippingBatches > 0) " · 配送中 $shippingBatches 批" else "") +
                        (if (notShippedOrders > 0) " · 未配送 $notShippedOrders 单" else "") +
                        "</div></div>")
                }

                append("</div>")
            }
        }

        // The filter description is shown as the period badge in the report header.
        val customerReportTitle = filterDesc

        // All parts are built in advance and passed in, so the full page builder only lays them
        // out.
        val html2 = buildCustomerStatisticsFullHtml(
            customer, customerReportTitle, currentDate, totalCount, totalAmount, paidAmount, unpaidAmount,
            extraStatsHtml, productSummaryTableHtml, orderDetailHtml
        )
        // Customer statements always use A4 geometry when a config is applied, whatever format the
        // config was chosen for.
        return config?.let { applyPrintConfig(html2, PrintPaperFormat.A4, it) } ?: html2
    }



    /**
     * 构建客户订单详情 HTML 片段（可选部分）
     */
    private fun buildCustomerOrderDetailHtml(
        orders: List<Order>,
        customerTotalCount: Int,
        dateFormat: SimpleDateFormat,
        showOrderDetail: Boolean,
        showDeliveryDetail: Boolean
    ): String {
        val detailBuilder = StringBuilder()
        
        // Returns "" when details are switched off or there are no orders, and the full page then
        // shows just the section title with no cards.
        if (!showOrderDetail || orders.isEmpty()) return ""

        // Each card shows original items, remarks, restocks, returns with proof photos, deliveries
        // with proof photos, and a total line, in that order.
        orders.forEachIndexed { idx, order ->
            val statusText = when {
                order.outstandingAmount() <= 0 -> "已付"
                order.effectivePaidAmount() > 0 -> "部分付"
                else -> "未付"
            }
            
            val subtotal = order.items.sumOf { it.subTotal }
            
            detailBuilder.append(appString(R.string.auto_l10n_51b355cac75e, idx + 1, customerTotalCount, order.orderNumber))
            detailBuilder.append("""<div class="order-card">""")
            
            // 订单头部：状态标签 + 下单时间
            detailBuilder.append("""<div class="order-header">""")
            // The paid or unpaid class follows outstandingAmount only, so a partly paid order gets
            // the unpaid colours.
            detailBuilder.append("""<span class="order-status-tag ${if (order.outstandingAmount() <= 0) "paid" else "unpaid"}">${order.status.displayName} | $statusText</span>""")
            detailBuilder.append(appString(R.string.auto_l10n_a45deb0e6a9f, dateFormat.format(Date(order.createdAt))))

            // 原始订单商品表格
            if (order.items.isNotEmpty()) {
                detailBuilder.append(appString(R.string.auto_l10n_52c6f6bd0a82))
                detailBuilder.append(appString(R.string.auto_l10n_90223f956d1e))
                order.items.forEach { item ->
                    detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName())}</td><td>${String.format("%.1f", item.quantity)} ${item.unit}</td><td>¥${String.format("%.2f", item.price)}</td><td>¥${String.format("%.2f", item.subTotal)}</td></tr>""")
                }
                detailBuilder.append(appString(R.string.auto_l10n_73c38dc544a3, String.format("%.2f", subtotal)))
            }
            
            if (order.remarks.isNotBlank()) {
                detailBuilder.append(appString(R.string.auto_l10n_bad3e8623ddb, escapeHtml(order.remarks)))
            }
            
            // 加购记录
            if (order.restockRecords.isNotEmpty()) {
                // Restock items of this order are flattened for the count-and-total header shown
                // above the records.
                val allRestockItems = order.restockRecords.flatMap { it.items }
                val restockTotal = allRestockItems.sumOf { it.price * it.quantity }
                detailBuilder.append("""<div class="sub-section restock">加购记录（${order.restockRecords.size}次，合计 ¥${String.format("%.2f", restockTotal)}）</div>""")
                order.restockRecords.forEachIndexed { restockIdx, record ->
                    detailBuilder.append("""<div class="record-time">第${restockIdx + 1}次加购 · ${dateFormat.format(Date(record.createdAt))}</div>""")
                    detailBuilder.append("""<table class="inner-table"><thead><tr><th>商品</th><th width="14%">数量</th><th width="14%">单价</th><th width="14%">小计</th></tr></thead><tbody>""")
                    record.items.forEach { item ->
                        detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName(order))}</td><td>${String.format("%.1f", item.quantity)} ${item.unit}</td><td>¥${String.format("%.2f", item.price)}</td><td>¥${String.format("%.2f", item.price * item.quantity)}</td></tr>""")
                    }
                    
                    val subTotal = record.items.sumOf { it.price * it.quantity }
                    detailBuilder.append(appString(R.string.auto_l10n_cdb144d520f1, String.format("%.2f", subTotal)))
                }
            }
            
            // 退货记录
            if (order.returnRecords.isNotEmpty()) {
                // Return tables list quantities only; returns have no money column in the
                // statement.
                detailBuilder.append("""<div class="sub-section return-section">退货记录（${order.returnRecords.size}次）</div>""")
                order.returnRecords.forEachIndexed { returnIdx, record ->
                    detailBuilder.append("""<div class="record-time">第${returnIdx + 1}次退货 · ${dateFormat.format(Date(record.createdAt))}${if (record.remark.isNotBlank()) " · ${escapeHtml(record.remark)}" else ""}</div>""")
                    detailBuilder.append("""<table class="inner-table"><thead><tr><th>商品</th><th width="20%">退货数量</th></tr></thead><tbody>""")
                    record.items.forEach { item ->
                        detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName(order))}</td><td>${String.format("%.1f", item.quantity)} ${item.unit}</td></tr>""")
                    }
                    detailBuilder.append("""</tbody></table>""")
                    
                    // 退货凭证照片
                    if (record.proofs.isNotEmpty()) {
                        detailBuilder.append("""<div class="proof-section">退货凭证（${record.proofs.size}张）：</div>""")
                        detailBuilder.append("""<div class="proof-grid">""")
                        record.proofs.forEach { proof ->
                            val proofTime = dateFormat.format(Date(proof.uploadTime))
                            // Each proof photo is loaded and embedded, so a statement with many
                            // proofs can take a long time and grow large.
                            val base64 = loadImageAsBase64(proof.photoUrl)
                            detailBuilder.append("""<div class="proof-item"><img src="$base64" class="proof-img" /><div class="proof-time">$proofTime</div>${if (proof.note.isNotBlank()) "<div class=\"proof-note\">${escapeHtml(proof.note)}</div>" else ""}</div>""")
                        }
                        detailBuilder.append("""</div>""")
                    }
                }
            }
            
            // 配送记录
            if (order.deliveryBatches.isNotEmpty()) {
                val deliveredCount = order.deliveryBatches.count { it.deliveryStatus == DeliveryStatus.DELIVERED }
                // Everything not delivered, whatever its status, is counted as not yet arrived.
                val inProgressCount = order.deliveryBatches.size - deliveredCount
                detailBuilder.append("""<div class="sub-section delivery">配送记录（${order.deliveryBatches.size}批，已送达 ${deliveredCount} 批${if (inProgressCount > 0) "，未送达 ${inProgressCount} 批" else ""}）</div>""")
                
                order.deliveryBatches.forEach { batch ->
                    val status = when (batch.deliveryStatus) {
                        DeliveryStatus.DELIVERED -> "已送达"
                        DeliveryStatus.IN_PROGRESS -> "配送中"
                        else -> batch.deliveryStatus.name
                    }
                    // A blank delivery person leaves the suffix out entirely.
                    val person = if (batch.deliveryPerson.isNullOrBlank()) "" else " · 配送员：${escapeHtml(batch.deliveryPerson)}"
                    
                    // Statuses other than delivered and in progress show their enum name.
                    detailBuilder.append("""<div class="batch-header">第${batch.batchNumber}批 [$status]$person</div>""")
                    
                    if (batch.deliveryTime != null) {
                        detailBuilder.append("""<div class="batch-detail">计划配送：${dateFormat.format(Date.from(batch.deliveryTime))}</div>""")
                    }
                    if (batch.actualDeliveryTime != null) {
                        detailBuilder.append("""<div class="batch-detail" style="color:#2E7D32;">实际送达：${dateFormat.format(Date.from(batch.actualDeliveryTime))}</div>""")
                    }
                    
                    // 配送商品（先显示商品，再显示备注）
                    if (batch.items.isNotEmpty()) {
                        detailBuilder.append("""<table class="inner-table"><thead><tr><th>配送商品</th><th width="20%">数量</th></tr></thead><tbody>""")
                        batch.items.forEach { item ->
                            detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName())}</td><td>${item.quantity} ${item.unit}</td></tr>""")
                        }
                        detailBuilder.append("""</tbody></table>""")
                    }
                    
                    // 批次备注（放在商品下方）
                    if (batch.remarks.isNotBlank()) {
                        detailBuilder.append("""<div class="note-line">批次备注：${escapeHtml(batch.remarks)}</div>""")
                    }
                    
                    // 配送备注（放在商品下方）
                    if (batch.deliveryRemarks.isNotBlank()) {
                        detailBuilder.append("""<div class="note-line">配送备注：${escapeHtml(batch.deliveryRemarks)}</div>""")
                    }
                    
                    // 配送凭证照片
                    if (batch.deliveryProofs.isNotEmpty()) {
                        detailBuilder.append("""<div class="proof-section">配送凭证（${batch.deliveryProofs.size}张）：</div>""")
                        detailBuilder.append("""<div class="proof-grid">""")
                        batch.deliveryProofs.forEach { proof ->
                            val proofTime = dateFormat.format(Date(proof.uploadTime))
                            val base64 = loadImageAsBase64(proof.photoUrl)
                            detailBuilder.append("""<div class="proof-item"><img src="$base64" class="proof-img" /><div class="proof-time">$proofTime</div>${if (!proof.note.isNullOrBlank()) "<div class=\"proof-note\">${escapeHtml(proof.note)}</div>" else ""}</div>""")
                        }
                        detailBuilder.append("""</div>""")
                    }
                }
            } else {
                // 没有配送记录时提示未配送
                detailBuilder.append("""<div class="sub-section" style="color:#F57C00;background:#fff8e1;">未配送</div>""")
            }
            
            // 计算加购总金额
            val allRestockItems = order.restockRecords.flatMap { it.items }
            // The total line prints the order's stored totalAmount; the restock amount is only
            // added as a note when positive.
            val restockTotal = allRestockItems.sumOf { it.price * it.quantity }
            // 订单总额，有加购时附带显示加购金额
            detailBuilder.append("""<div class="order-total"><span>订单总额：¥${String.format("%.2f", order.totalAmount)}</span>""")
            if (restockTotal > 0) {
                detailBuilder.append("""<span style="color:#2E7D32;">（含加购 ¥${String.format("%.2f", restockTotal)}）</span>""")
            }
            detailBuilder.append("""<span style="float:right;">$statusText</span></div>""")
            
            detailBuilder.append("</div>")
        }
        
        return detailBuilder.toString()
    }

    /**
     * Null and empty input both return "", any other value its text. Both quote characters are
     * escaped, so the result fits inside quoted attribute values as well as element text.
     */
    private fun escapeHtml(value: Any?): String {
        // Any value goes through toString, so numbers or ids can be passed without converting them
        // first.
        val text = value?.toString()
        if (text.isNullOrEmpty()) return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }



    /**
     * 生成顾客统计HTML（页眉、顾客信息、统计汇总、货品/订单明细、签字栏与页脚）
     */
    private fun buildCustomerStatisticsFullHtml(
        customer: Customer,
        filterDesc: String,
        currentDate: String,
        totalCount: Int,
        totalAmount: Double,
        paidAmount: Double,
        unpaidAmount: Double,
        extraStatsHtml: String,
        productTableHtml: String,
        orderDetailHtml: String
    ): String {
        // 有 Logo 图片时用图片，否则用文字占位
        val logoBase64 = generateHejiLogoBase64()
        // The same logo markup goes in both the header and the footer signature, where CSS shrinks
        // it to 5.5 mm.
        val logoHtml = if (logoBase64.isNotBlank()) {
            "<img src=\"$logoBase64\" class=\"heji-logo\" alt=\"禾记\" />"
        } else {
            "<span class=\"heji-logo-fallback\">禾记</span>"
        }

        // Fixed A4 page with a 0.8 cm margin. The customer name, phone, address and tags are
        // escaped; the passed-in HTML parts are inserted as they are.
        return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>${appString(R.string.auto_l10n_12cd2156e9cb)}</title>\n" +
            "<style>\n" +
            "@page{size:A4;margin:0.8cm}*{box-sizing:border-box}\n" +
            "body{font-family:'Microsoft YaHei','PingFang SC','Noto Sans SC',Arial,sans-serif;margin:0;padding:10px;font-size:13px;line-height:1.5;color:#292621;background:#fff}\n" +
            ".header{margin-bottom:12px;padding-bottom:8px;break-inside:avoid}\n" +
            ".document-header{display:grid;grid-template-columns:24mm 1fr 24mm;align-items:center;min-height:24mm;column-gap:3mm}\n" +
            ".document-title{text-align:center}.document-kicker{color:#7a7167;font-size:9px;font-weight:700;letter-spacing:.22em;margin-bottom:2px}\n" +
            ".header h2{margin:3px 0 5px;font-size:20px;color:#211f1c;letter-spacing:.1em;font-family:'STSong','Songti SC','Noto Serif SC',serif}.header .sub{font-size:11px;color:#6f6962}\n" +
            ".top-brand{text-align:center}.heji-logo{width:19mm;height:19mm;object-fit:contain}.heji-logo-fallback{display:inline-flex;width:19mm;height:19mm;align-items:center;justify-content:center;border:1px solid #8f795f;border-radius:24%;font-weight:800;color:#5e4b35}\n" +
            ".period-badge{text-align:center;border:1px solid #cfc5b8;border-radius:8px;padding:6px 4px;color:#5e4b35;background:#f8f6f2;font-size:10px;font-weight:700}\n" +
            ".title-rule{height:3px;border-top:1px solid #282521;border-bottom:1px solid #b8afa4;margin-top:3px}\n" +
            ".info-grid{display:grid;grid-template-columns:1fr 1fr;gap:4px 16px;background:#f8f6f2;border:1px solid #d8d1c8;border-radius:8px;padding:10px;margin-bottom:12px}\n" +
            ".info-item{font-size:13px}.info-label{font-weight:bold;color:#59544e}\n" +
            ".summary-grid{display:grid;grid-template-columns:repeat(3,1fr);gap:8px;margin-bottom:14px}\n" +
            ".stat-box{border:1px solid #e0e0e0;border-radius:10px;padding:10px;text-align:center}\n" +
            ".stat-box .label{font-size:11px;color:#666;margin-bottom:4px}.stat-box .value{font-size:17px;font-weight:bold}.stat-box .sub{font-size:10px;color:#999}\n" +
            ".stat-box.primary{background:#f8f6f2;border-color:#d8d1c8}.stat-box.success{background:#f2f6ef;border-color:#c8d4bd}.stat-box.warning{background:#fbf6ec;border-color:#ddcda9}\n" +
            ".extra-box{border:1px solid #e0e0e0;border-radius:8px;padding:8px;text-align:center;font-size:12px}\n" +
            ".section-title{color:#4b4034;border-left:3px solid #96724a;border-bottom:1px solid #ded7ce;padding:2px 0 4px 8px;margin:16px 0 8px;font-size:15px}\n" +
            "table{width:100%;border-collapse:collapse;margin-bottom:8px}\n" +
            "th{background:#ece8e1;color:#302c27;text-align:left;padding:6px 7px;border:1px solid #bdb4a8;font-size:12px}\n" +
            "td{padding:5px 7px;border:1px solid #d8d1c8;font-size:12px}.total-row td{background:#f8f6f2}\n" +
            ".order-card{border:1px solid #d0d0d0;border-radius:10px;padding:12px;margin-bottom:12px;background:#fafafa}\n" +
            ".order-header{display:flex;justify-content:space-between;align-items:center;margin-bottom:8px}\n" +
            ".order-status-tag{font-size:11px;padding:3px 10px;border-radius:6px;font-weight:bold}\n" +
            ".order-status-tag.paid{background:#e8f5e9;color:#2E7D32}.order-status-tag.unpaid{background:#fff8e1;color:#F57C00}\n" +
            ".inner-table{margin:4px 0 8px 0}.inner-table th{font-size:11px;padding:4px 6px}.inner-table td{font-size:11px;padding:4px 6px}\n" +
            ".sub-title{font-size:12px;font-weight:bold;color:#333;margin:8px 0 4px 0}\n" +
            ".sub-section{font-size:12px;font-weight:bold;margin:10px 0 4px 0;padding:3px 10px;border-radius:4px}\n" +
            ".sub-section.restock{color:#2E7D32;background:#e8f5e9}.sub-section.return-section{color:#C62828;background:#ffebee}.sub-section.delivery{color:#1565C0;background:#e3f2fd}\n" +
            ".record-time{font-size:11px;color:#555;padding-left:8px;margin:4px 0 2px 0;font-weight:bold}\n" +
            ".batch-header{font-size:12px;padding:4px 8px;margin:6px 0 2px 0;color:#5e4b35;background:#f8f6f2;border-left:3px solid #96724a;border-radius:2px}\n" +
            ".batch-detail{font-size:11px;color:#888;padding-left:12px}\n" +
            ".note-line{font-size:11px;color:#666;padding:2px 8px;margin:2px 0;background:#fafafa;border-left:2px solid #e0e0e0}\n" +
            ".proof-section{font-size:11px;color:#1976D2;padding-left:8px;margin-top:4px;font-weight:bold}\n" +
            ".proof-grid{padding-left:8px;display:flex;flex-wrap:wrap;gap:6px;margin:4px 0 8px 0}\n" +
            ".proof-item{text-align:center}.proof-img{width:80px;height:80px;object-fit:cover;border:1px solid #ddd;border-radius:4px}\n" +
            ".proof-time{font-size:9px;color:#888;margin-top:2px}.proof-note{font-size:9px;color:#666}\n" +
            ".order-total{margin-top:8px;padding:6px 10px;background:#f8f6f2;border:1px solid #d8d1c8;border-radius:6px;font-size:13px;font-weight:bold;color:#5e4b35}\n" +
            ".footer{margin-top:16px;text-align:center;font-size:11px;color:#999;border-top:1px dashed #ccc;padding-top:8px}\n" +
            ".brand-signature{display:inline-flex;align-items:center;justify-content:center;gap:5px;font-weight:750;color:#292621;letter-spacing:.08em}.brand-signature .heji-logo{width:5.5mm;height:5.5mm}\n" +
            ".signature-line{display:flex;justify-content:space-between;margin-top:20px}\n" +
            ".signature-box{width:160px;border-top:1px solid #333;margin-top:30px;font-size:11px;text-align:center;padding-top:4px}\n" +
            "</style></head><body>\n" +
            "<div class=\"header\"><div class=\"document-header\"><div class=\"top-brand\">$logoHtml</div><div class=\"document-title\"><div class=\"document-kicker\">HEJI · CUSTOMER STATEMENT</div><h2>${appString(R.string.auto_l10n_12cd2156e9cb)}</h2><div class=\"sub\">${appString(R.string.auto_l10n_18ba28905305)}$currentDate</div></div><div class=\"period-badge\">$filterDesc</div></div><div class=\"title-rule\"></div></div>\n" +
            "<div class=\"info-grid\">\n" +
            "<div class=\"info-item\"><span class=\"info-label\">${appString(R.string.auto_l10n_56300564f016)}</span>${escapeHtml(customer.name)}</div>\n" +
            "<div class=\"info-item\"><span class=\"info-label\">${appString(R.string.auto_l10n_24f6419a4fcc)}</span>${escapeHtml(customer.phone)}</div>\n" +
            "<div class=\"info-item\"><span class=\"info-label\">${appString(R.string.auto_l10n_3d589b9b7f8a)}</span>${escapeHtml(customer.address)}</div>\n" +
            "<div class=\"info-item\"><span class=\"info-label\">${appString(R.string.auto_l10n_1f7febb34a16)}</span>${if (customer.tags.isNotEmpty()) escapeHtml(customer.tags.joinToString("、")) else appString(R.string.customer_no_debt)}</div>\n" +
            "</div>\n" +
            "<h3 class=\"section-title\">${appString(R.string.auto_l10n_c122e1758cb9)}</h3>\n" +
            "<div class=\"summary-grid\">\n" +
            "<div class=\"stat-box primary\"><div class=\"label\">${appString(R.string.home_order_total)}</div><div class=\"value\">$totalCount ${appString(R.string.auto_l10n_a894792c7eb5)}</div></div>\n" +
            "<div class=\"stat-box success\"><div class=\"label\">${appString(R.string.edit_order_total)}</div><div class=\"value\">¥${String.format("%.2f", totalAmount)}</div><div class=\"sub\">${appString(R.string.auto_l10n_820f9b92a5c1)} ¥${String.format("%.2f", paidAmount)}</div></div>\n" +
            "<div class=\"stat-box warning\"><div class=\"label\">${appString(R.string.auto_l10n_3ddc8eaa1341)}</div><div class=\"value\">¥${String.format("%.2f", unpaidAmount)}</div></div>\n" +
            "</div>\n" +
            "$extraStatsHtml\n" +
            "$productTableHtml\n" +
            "<h3 class=\"section-title\">${appString(R.string.auto_l10n_426cc9edd6cd)} $totalCount ${appString(R.string.auto_l10n_b080fc70b43b)}</h3>\n" +
            "$orderDetailHtml\n" +
            "<div class=\"signature-line\"><div><p>${appString(R.string.auto_l10n_c1073bd78c20)}</p><div class=\"signature-box\">${appString(R.string.auto_l10n_fda2652799ff)} _________</div></div><div><p>${appString(R.string.auto_l10n_a0460ed1674c)}</p><div class=\"signature-box\">${appString(R.string.auto_l10n_fda2652799ff)} _________</div></div></div>\n" +
            "<div class=\"footer\"><p><span class=\"brand-signature\">$logoHtml<span>${appString(R.string.auto_l10n_938879d920a7)}</span></span> | ${appString(R.string.auto_l10n_4a14929b81eb)} | $currentDate</p></div>\n" +
            "</body></html>").trimIndent()
    }


    /**
     * Working row for buildMergedItemsHtml: quantity is mutable so later items with the same
     * product and unit add to it in place.
     */
    data class ItemWithQuantity(
        val productId: String,
        val productName: String,
        var quantity: Double,
        val unit: String
    )
}

