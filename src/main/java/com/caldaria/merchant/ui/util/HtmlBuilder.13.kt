package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.utils.appString

class HtmlBuilder {

    companion object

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
        // The logo markup is built once and used in both the page header and the footer signature.
        // The footer copy is shrunk to 5.5mm by the `.brand-signature .heji-logo` rule. The Base64
        // value goes straight into `src`, so it must be a complete data URI. A blank value
        // switches both places to the text fallback.
        val logoHtml = if (logoBase64.isNotBlank()) {
            "<img src=\"$logoBase64\" class=\"heji-logo\" alt=\"禾记\" />"
        } else {
            "<span class=\"heji-logo-fallback\">禾记</span>"
        }

        // The stylesheet sizes the page as A4 with 0.8cm margins so the statement prints on one
        // paper format. The header grid is 24mm / flexible / 24mm: logo left, title centred,
        // period badge right. `filterDesc`, `currentDate` and the three `*Html` parameters are
        // inserted verbatim with no escaping. Only the customer fields and tags pass through
        // `escapeHtml`. Amounts use "%.2f", so 1234.5 renders as "¥1234.50". An empty tag list
        // shows the `customer_no_debt` string instead of an empty cell. `totalCount` appears
        // twice, in the summary box and the order-detail title.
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
     * Escapes the five characters that matter in HTML text and quoted attribute values. For
     * example, `A&"B"` becomes `A&amp;&quot;B&quot;`.
     */
    private fun escapeHtml(value: Any?): String {
        // A null argument becomes the text "null" here, because Kotlin's `Any?.toString()` returns
        // "null" for null.
        val text = value.toString()
        // The capacity is only a starting size. It grows when characters expand into entities, for
        // example one '<' becomes four characters in "&lt;".
        val sb = StringBuilder(text.length)
        for (c in text) {
            // Each input character is examined exactly once and replaced at most once. An existing
            // "&amp;" in the input therefore becomes "&amp;amp;". The order of the branches does
            // not matter.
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
     * `quantity` is a `var`, so an entry can be added to in place, and it is a `Double` so
     * fractional amounts fit. Because this is a data class, `quantity` is part of `equals` and
     * `hashCode`. An instance should not be changed while it is held as a key in a hash-based set
     * or map.
     */
    data class ItemWithQuantity(
        val productId: String,
        val productName: String,
        var quantity: Double,
        val unit: String
    )
}
