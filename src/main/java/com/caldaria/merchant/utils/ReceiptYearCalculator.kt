/*
 * Numbers each live order within its customer's receipt year, whose start day comes from the
 * settings and whose dates are read in Asia/Shanghai time; both public functions place timestamps
 * via periodFor.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ReceiptYearCalculator {
    internal val zone = ZoneId.of("Asia/Shanghai")

    fun periodAt(timestamp: Long = System.currentTimeMillis(), settings: ReceiptYearSettings = ReceiptYearSettingsStore.current): ReceiptYearPeriod {
        val period = periodFor(timestamp, settings)
        return ReceiptYearPeriod(period.year, period.start, period.endInclusive)
    }

    fun calculate(orders: List<Order>, settings: ReceiptYearSettings = ReceiptYearSettingsStore.current): Map<String, ReceiptSequenceInfo> {
        // Deleted, cancelled and returned orders get no entry; the rest are grouped by customer
        // key and receipt year, then numbered by creation time, order number and id.
        return orders
            .filterNot { it.isDeleted || it.status == OrderStatus.CANCELLED || it.status == OrderStatus.RETURNED }
            .groupBy { customerKey(it) to periodFor(it.createdAt, settings).year }
            .flatMap { (_, customerOrders) ->
                customerOrders
                    .sortedWith(compareBy<Order> { it.createdAt }.thenBy { it.orderNumber }.thenBy { it.id })
                    .mapIndexed { index, order ->
                        val period = periodFor(order.createdAt, settings)
                        // total is the group size, so with three orders the second gets sequence 2
                        // of 3.
                        order.id to ReceiptSequenceInfo(period.year, index + 1, customerOrders.size, period.start, period.endInclusive)
                    }
            }
            .toMap()
    }

    private data class Period(val year: Int, val start: LocalDate, val endInclusive: LocalDate)

    /**
     * An id wins over phone digits, which win over the trimmed lowercased name; blank names all
     * share one key.
     */
    private fun customerKey(order: Order): String = when {
        order.customerId.isNotBlank() -> "id:${order.customerId.trim()}"
        order.customerPhone.any(Char::isDigit) -> "phone:${order.customerPhone.filter(Char::isDigit)}"
        else -> "name:${order.customerName.trim().lowercase()}"
    }

    // The receipt year is named after the calendar year in which the period ends.
    private fun periodFor(timestamp: Long, settings: ReceiptYearSettings): Period {
        val date = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
        var start = LocalDate.of(date.year, settings.startMonth, settings.startDay)
        // With a 15 September start, 10 March 2024 precedes 15 September 2024, so the period runs
        // 15 September 2023 to 14 September 2024, year 2024.
        if (date < start) start = LocalDate.of(date.year - 1, settings.startMonth, settings.startDay)
        val nextStart = start.plusYears(1)
        return Period(nextStart.minusDays(1).year, start, nextStart.minusDays(1))
    }
}
