package com.caldaria.merchant.ui.util

import android.content.Context
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.brandProductName
import com.caldaria.merchant.data.model.getAvailableStock
import com.caldaria.merchant.ui.settings.InventoryDisplaySettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders product lists as standalone HTML documents for printing. The Context supplies the
 * stock-display setting, string resources and drawables, so all labels follow the app's current
 * locale.
 */
class HtmlBuilder(private val context: Context) {

    // ==================== 系统模板（产品清单） ====================

    fun buildProductListHtml(
        products: List<Product>,
        title: String,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4,
        config: ResolvedPrintConfig? = null
    ): String {
        // Read once per build. This one flag controls five things together: the orderable-stock
        // table column, the second value on each card, the explanatory status line, the extra sum
        // in the summary, and the width of the product-info column.
        val showAvailableStock = InventoryDisplaySettings.isOrderableStockVisible(context)
        // When orderable stock is also shown, the first stock figure is labelled as actual stock
        // so the two can be told apart. Otherwise it keeps the plain stock label.
        val actualStockLabel = context.getString(
            if (showAvailableStock) com.caldaria.merchant.R.string.inventory_actual_stock else com.caldaria.merchant.R.string.inventory_stock
        )
        val orderableStockLabel = context.getString(com.caldaria.merchant.R.string.inventory_orderable_stock)
        // Only the date is printed, with no time. It uses the device's default locale.
        val printDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val hejiLogoBase64 = generateHejiLogoBase64()
        val productInfoIconBase64 = generateDrawableBase64(com.caldaria.merchant.R.drawable.heji_spot_products)
        val printTimeIconBase64 = generateDrawableBase64(com.caldaria.merchant.R.drawable.heji_utility_print)
        // If no logo data comes back, the brand text is printed instead. The same markup is reused
        // in the footer.
        val brandLogoHtml = if (hejiLogoBase64.isNotBlank()) {
            """<img src="$hejiLogoBase64" class="heji-logo" alt="禾记" />"""
        } else {
            """<span class="heji-logo-fallback">禾记</span>"""
        }
        // The product-info icon appears twice, in the info table and in the header's right column.
        // When the icon data is blank, both places render nothing rather than an image with an
        // empty source.
        val topRightIconHtml = when {
            productInfoIconBase64.isNotBlank() -> """<img src="$productInfoIconBase64" class="info-icon" alt="" />"""
            else -> ""
        }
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
        // Table rows and large cards are both built on every call, and each loads the product
        // image. Only one of the two is placed into the page. The sequence number is 1-based.
        // Prices use "%.2f" with the default locale, so the decimal separator follows the device.
        val tableRows = products.mapIndexed { index, product ->
            val sequence = index + 1
            val productImageBase64 = loadProductImageAsBase64(product)
            val categoryIconHtml = printMetaIconHtml(generateDrawableBase64(productPrintCategoryIconRes(product.category)))
            // A pesticide subcategory takes precedence. The seed subcategory is only consulted for
            // SEED products. For anything else the text is empty, and the second meta item is
            // omitted.
            val displayName = when {
                product.pesticideSubcategory != null -> product.pesticideSubcategory.displayName
                product.category == com.caldaria.merchant.data.model.ProductCategory.SEED -> product.seedSubcategory.orEmpty()
                else -> ""
            }
            // Pesticide products always get an icon lookup. Seed products get one only when the
            // subcategory is non-blank, which matches when the name above would actually be shown.
            val displayIconRes = when {
                product.pesticideSubcategory != null -> productPrintPesticideIconRes(product.pesticideSubcategory)
                product.category == com.caldaria.merchant.data.model.ProductCategory.SEED &&
                    !product.seedSubcategory.isNullOrBlank() -> productPrintSeedIconRes(product.seedSubcategory)
                else -> null
            }
            // A null icon resource becomes an empty string, so the meta item shows text only.
            val displayIconHtml = displayIconRes?.let { printMetaIconHtml(generateDrawableBase64(it)) }.orEmpty()
            """
                    <tr>
                        <td>$sequence</td>
                        <td class="product-image-cell"><img src="$productImageBase64" class="product-image" alt="" /></td>
                        <td>
                            <div class="product-name">${escapeHtml(brandProductName(product))}</div>
                            <div class="product-meta"><span class="meta-item">${categoryIconHtml}${escapeHtml(product.category.displayName)}</span>${if (displayName.isNotBlank()) """<span class="meta-item">${displayIconHtml}${escapeHtml(displayName)}</span>""" else ""}</div>
                            <div class="product-spec">规格 · ${escapeHtml(product.specification ?: "-")}</div>
                        </td>
                        <td>¥${"%.2f".format(product.price)}<br/><span class="unit-text">/${escapeHtml(product.unit)}</span></td>
                        <td class="stock-number">${product.stock}</td>
                        ${if (showAvailableStock) """<td class="stock-number stock-available">${getAvailableStock(product)}</td>""" else ""}
                    </tr>
                """.trimIndent()
        }.joinToString("")
        // Cards carry no subcategory icon. The subcategory text is appended after " · " to the
        // category line. A missing specification prints a "not filled in" placeholder instead of
        // "-".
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
                        <div class="large-product-name">${escapeHtml(brandProductName(product))}</div>
                        <div class="large-category">${categoryIconHtml}${escapeHtml(product.category.displayName)}${if (displayName.isNotBlank()) " · ${escapeHtml(displayName)}" else ""}</div>
                        <div class="large-spec">${escapeHtml(product.specification ?: "规格未填写")}</div>
                        <div class="large-stock-row">
                            <div><strong>${product.stock}</strong><span>$actualStockLabel</span></div>
                            ${if (showAvailableStock) """<div><strong>${getAvailableStock(product)}</strong><span>$orderableStockLabel</span></div>""" else ""}
                        </div>
                    </div>
                """.trimIndent()
        }.joinToString("")
        // The grid layout is used only when the config explicitly enables it. A null config, a
        // null pdf section or a false value all fall back to the table.
        val productListSection = if (config?.pdf?.productListLargeImageLayout == true) {
            """<div class="large-product-grid">$largeProductCards</div>"""
        } else {
            """
                <table class="product-table">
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

        // Sizing follows the paper format. Header side columns and logos are at least 18mm wide:
        // qrCodeMm = 12 gives 18mm columns, a 14mm logo and a 16mm header icon. The on-screen
        // padding converts mm to px at 96 dpi (×3.78), so a 10mm margin becomes 37.8px. The 794px
        // and 559px widths are A4 (210mm) and A5 (148mm) at the same density. A5 uses a 2-column
        // card grid and every other format uses 3. The thead is a table-header-group so the column
        // headings repeat on each printed page, and rows, cards, header and summary avoid being
        // split across pages. Table column widths add up to 100% in both modes: 7+14+43+14+11+11
        // and 7+14+54+14+11. With an empty product list the count and the sums print as 0.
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
                    当前共 ${products.size} 个商品；$actualStockLabel ${products.sumOf { it.stock }}${if (showAvailableStock) "，$orderableStockLabel ${products.sumOf { getAvailableStock(it) }}" else ""}。
                </div>

                <div class="footer">
                    <p><span class="brand-signature">$brandLogoHtml<span>禾记 · 农资商户经营助手</span></span></p>
                </div>
            </body>
            </html>
        """.trimIndent()
        // The print config is applied to the finished document. Without a config the base HTML is
        // returned unchanged.
        return config?.let { applyPrintConfig(html, paperFormat, it) } ?: html
    }

    /**
     * Blank icon data produces no tag at all, so no broken-image placeholder appears beside the
     * meta text.
     */
    private fun printMetaIconHtml(iconBase64: String): String {
        return if (iconBase64.isBlank()) {
            ""
        } else {
            """<img src="$iconBase64" class="meta-icon" alt="" />"""
        }
    }

}
