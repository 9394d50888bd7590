package com.caldaria.merchant.ui.util

import android.text.TextUtils
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// This file holds one part of the HtmlBuilder class: the methods that build the HTML
// for printing several orders, either as one page or as separate pages.
// Members used here but declared elsewhere in the class:
//   fun buildOrderHtml(order: Order, format: PrintPaperFormat? = null, info: PrintStoreInfo? = null, config: ResolvedPrintConfig? = null): String
//   private fun buildItemsTableHtml(items: List<OrderItem>): String
object HtmlBuilder {

    /**
     * 构建多个订单合并为一张打印（竖向排列所有订单）
     */
    fun buildMultipleOrdersHtml(orders: List<Order>): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared between callers.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // This timestamp is when the HTML is built for printing, not when any order was placed.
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
        
        // Order fields are already escaped inside ordersHtml, but the appString texts and the date
        // are inserted unescaped. String.format uses the default locale, so 1234.5 prints as
        // "1234.50" but can get a comma separator in some locales. With an empty list the page
        // still renders, showing 0.00 and a count of 0. trimIndent removes the shared leading
        // indent of the template.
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
}
