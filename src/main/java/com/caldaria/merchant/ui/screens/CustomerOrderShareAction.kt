/*
 * Builds a plain-text statistics report for one customer's orders and hands it to the system share
 * sheet. All totals, counts and the order list arrive precomputed through the constructor. Only
 * the filter label, per-item subtotals and timestamps are worked out here. Because the class is a
 * () -> Unit, an instance can serve directly as a click callback. The filter states are read only
 * when it is invoked, so the label reflects their values at share time.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date

internal class CustomerOrderShareAction(
    private val dateFormat: SimpleDateFormat,
    private val customer: Customer,
    private val totalOrderCount: Int,
    private val totalAmount: Double,
    private val paidAmount: Double,
    private val unpaidAmount: Double,
    private val completedCount: Int,
    private val pendingCount: Int,
    private val avgAmount: Double,
    private val filteredOrders: List<Order>,
    private val dateTimeFormat: SimpleDateFormat,
    private val context: Context,
    private val filterModeState: MutableState<Int>,
    private val customStartDateState: MutableState<Long?>,
    private val customEndDateState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        shareReport()
    }

    private fun shareReport() {
        // Modes 1 and 2 map to fixed month and week labels, and 3 formats the custom range. Any
        // other value, including 0, falls back to the "all" label.
        val filterLabel = when (filterModeState.value) {
            1 -> "本月"
            2 -> "本周"
            3 -> {
                // A missing bound prints as "?", so a start date with a null end gives "<start> 至
                // ?".
                val start =
                    customStartDateState.value?.let { dateFormat.format(Date(it)) } ?: "?"
                val end = customEndDateState.value?.let { dateFormat.format(Date(it)) } ?: "?"
                "$start 至 $end"
            }

            else -> "全部"
        }
        val sb = StringBuilder()
        sb.appendLine("═══════════════════════════")
        sb.appendLine("     客户订单统计报表")
        sb.appendLine("═══════════════════════════")
        sb.appendLine("客户：${customer.name}")
        sb.appendLine("电话：${customer.phone}")
        sb.appendLine("筛选：$filterLabel")
        sb.appendLine("───────────────────────────")
        sb.appendLine("订单总数：$totalOrderCount 单")
        sb.appendLine("总金额：¥${"%.2f".format(totalAmount)}")
        sb.appendLine("已付款：¥${"%.2f".format(paidAmount)}")
        sb.appendLine("未付款：¥${"%.2f".format(unpaidAmount)}")
        sb.appendLine("已完成：$completedCount 单")
        sb.appendLine("待处理：$pendingCount 单")
        sb.appendLine("平均单价：¥${"%.2f".format(avgAmount)}")
        sb.appendLine("───────────────────────────")
        sb.appendLine("订单明细：")
        // Entries are numbered from 1 in the list's own order.
        filteredOrders.forEachIndexed { index, order ->
            sb.appendLine("${index + 1}. ${order.orderNumber}")
            sb.appendLine("   金额：¥${"%.2f".format(order.totalAmount)} | ${order.status.displayName}")
            sb.appendLine("   时间：${dateTimeFormat.format(Date(order.createdAt))}")
            order.items.forEach { item ->
                val subTotal = item.price * item.quantity
                sb.appendLine("   · ${item.productName} x${item.quantity} ¥${"%.2f".format(subTotal)}")
            }
        }
        sb.appendLine("═══════════════════════════")
        // This stamps the moment of sharing, not any order's time.
        sb.appendLine("打印时间：${dateTimeFormat.format(Date())}")
        // EXTRA_TEXT carries the whole report. The subject string takes the customer name as its
        // format argument.
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            putExtra(android.content.Intent.EXTRA_TEXT, sb.toString())
            putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                appString(R.string.auto_l10n_31e4b516fa10, customer.name)
            )
            type = "text/plain"
        }
        // Wrapping the intent in a chooser makes the user pick a target app on each share.
        context.startActivity(
            android.content.Intent.createChooser(
                intent,
                appString(R.string.auto_l10n_6cb6b95d3cc7)
            )
        )
    }
}
