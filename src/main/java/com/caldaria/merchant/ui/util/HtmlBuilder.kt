package com.caldaria.merchant.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

class HtmlBuilder(private val context: Context) {
    private val TAG = "HtmlBuilder"

    companion object {
        private const val ORDER_VIEW_BASE = "https://orders.example/order"
    }

    // 占位图：使用本地 SVG Base64 数据，无需网络请求
    private val PLACEHOLDER_IMG = "data:image/svg+xml;base64," +
        "PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIxMDAiIGhlaWdodD0iMTAwIiB2aWV3Qm94PSIwIDAgMTAwIDEwMCI+" +
        "PHJlY3Qgd2lkdGg9IjEwMCIgaGVpZ2h0PSIxMDAiIGZpbGw9IiNmZmZmZmYiIGZpbGwtb3BhY2l0eT0iMCIvPjx0ZXh0IHg9IjUwJSIgeT0iNTAlIiBkb21pbmFudC1iYXNlbGluZT0ibWlkZGxlIiB0ZXh0LWFuY2hvcj0ibWlkZGxlIiBmb250LWZhbWlseT0iQXJpYWwiIGZvbnQtc2l6ZT0iMTQiIGZpbGw9IiMzMzMzMzMiPuWVhuWTgeWbvueJhzwvdGV4dD48L3N2Zz4="

    // 有图商品的兜底图：优先使用现货库存图，如果缺失则回到占位图。
    private val PRODUCT_PLACEHOLDER_IMG by lazy {
        // An empty result from decoding falls back to the SVG placeholder.
        generateDrawableBase64(R.drawable.heji_spot_inventory).ifBlank { PLACEHOLDER_IMG }
    }

    /**
     * 生成订单二维码的Base64图片
     * 扫描后可打开订单链接
     */
    private fun generateQrCodeBase64(orderId: String): String {
        return try {
            val url = "$ORDER_VIEW_BASE/$orderId"
            val hints = hashMapOf<EncodeHintType, Any>(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            val bitMatrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 120, 120, hints)
            val bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.RGB_565)
            for (x in 0 until 120) {
                for (y in 0 until 120) {
                    // Each pixel is opaque black or white. RGB_565 has no alpha, so nothing is
                    // lost.
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "生成二维码失败: ${e.message}", e)
            ""
        }
    }

    private fun buildQrCodeHtml(orderId: String): String {
        val qrBase64 = generateQrCodeBase64(orderId)
        // If QR generation failed, the whole QR block is left out rather than showing a broken
        // image.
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
        return generateDrawableBase64(R.drawable.heji_official_logo)
    }

    private fun generateDrawableBase64(drawableRes: Int): String {
        return try {
            // decodeResource returns null for resources it cannot decode as a bitmap, and the
            // result is then an empty string.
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
        val baseHtml = when (paperFormat.templateKind) {
            PrintTemplateKind.STANDARD -> buildStandardOrderHtml(order, paperFormat, storeInfo)
            PrintTemplateKind.DOT_MATRIX -> buildDotMatrixOrderHtml(order, paperFormat, storeInfo)
            PrintTemplateKind.SYSTEM_RECEIPT -> buildSystemReceiptOrderHtml(order, paperFormat, storeInfo)
        }
        // If the styled result is null, the plain template is printed.
        return if (config == null) baseHtml else applyPrintConfig(baseHtml, paperFormat, config) ?: baseHtml
    }

    private fun applyPrintConfig(html: String, paperFormat: PrintPaperFormat, config: ResolvedPrintConfig): String? {
        val profile = config.paperProfile
        val content = config.content
        // This scales the 6 px base cell padding, so COMPACT gives 5.28 px and COMFORTABLE gives
        // 6.84 px.
        val densityScale = when (profile.density) {
            PrintDensity.COMPACT -> 0.88
            PrintDensity.STANDARD -> 1.0
            PrintDensity.COMFORTABLE -> 1.14
        }
        val imageScale = when (profile.imageSize) {
            PrintImageSize.SMALL -> 0.78
            PrintImageSize.MEDIUM -> 1.0
            PrintImageSize.LARGE -> 1.28
        }
        // The image never goes below 6 mm. For example, a 20 mm base with SMALL gives 15.6 mm.
        val imageMm = (paperFormat.productImageMm * imageScale).coerceAtLeast(6.0)
        // A seal that loads as the generic placeholder is dropped, so no seal image appears rather
        // than a dummy image.
        val sealImage = if (content.showElectronicSeal) loadImageAsBase64(content.electronicSealImageUri).takeIf { it != PLACEHOLDER_IMG } else null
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
            if (!content.showSalesSignature) append(".signature-table td:first-child{display:none!important;}")
            if (!content.showCustomerSignature) append(".signature-table td:last-child{display:none!important;}")
            // With both signature cells hidden the table would be an empty frame, so the whole
            // table is hidden as well.
            if (!content.showSalesSignature && !content.showCustomerSignature) append(".signature-table{display:none!important;}")
            if (!content.showSignatureDate) append(".signature-date-row{display:none!important;}")
            if (!content.showFooter) append(".footer{display:none!important;}")
            if (!content.showPrintTime) append(".print-time{display:none!important;}")
            if (!content.showOrderStatus) append(".status-line{display:none!important;}")
            // nth-child counts cells in markup order, so hiding the image cell with display:none
            // does not shift these column numbers.
            if (!content.showUnitPrice) append(".product-table th:nth-child(5),.product-table td:nth-child(5){display:none!important;}")
            if (!content.showItemSubtotal) append(".product-table th:nth-child(6),.product-table td:nth-child(6){display:none!important;}")
        }
        // !important lets these rules override the template's own styles. Screen padding turns mm
        // into CSS px at about 3.78 px per mm (96 px per inch), so a 10 mm margin becomes 37.8 px.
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
        var output = (if (content.showProductImages) html else {
            // Order matters: turning 5 into 4 before 6 into 5 keeps a 6 from being lowered twice.
            // Every matching colspan is rewritten, so each spanning row shrinks by the one column
            // that the hidden image cell no longer takes.
            html.replace("colspan=\"5\"", "colspan=\"4\"").replace("colspan=\"6\"", "colspan=\"5\"")
        }).replace("</head>", "$css</head>")
        if (sealImage != null) {
            val seal = "<img class=\"electronic-seal\" src=\"$sealImage\" alt=\"electronic seal\" />"
            // Only the first merchant signature slot gets the seal. Without such a slot, it is
            // placed right-aligned at the end of the body.
            output = if (output.contains("<div class=\"signature-space merchant-signature-space\"></div>")) {
                output.replaceFirst("<div class=\"signature-space merchant-signature-space\"></div>", "<div class=\"signature-space merchant-signature-space\">$seal</div>")
            } else {
                output.replace("</body>", "<div style=\"text-align:right\">$seal</div></body>")
            }
        }
        return output
    }

}
