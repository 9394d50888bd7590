/*
 * Derives an order's money figures. Receivable is item subtotals plus restocks minus returned
 * items. Paid is receipts minus refunds over non-deleted records. withNormalizedPayments
 * recomputes the status fields from these, and mergePaymentRecords combines local and cloud lists
 * by record id.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

data class OrderPaymentRecord(
    val id: String = UUID.randomUUID().toString(),
    val orderId: String,
    val type: OrderPaymentType = OrderPaymentType.RECEIPT,
    val amount: Double,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val occurredAt: Long = System.currentTimeMillis(),
    val note: String = "",
    val proofUrl: String? = null,
    val operatorId: String? = null,
    val operatorName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val isDeleted: Boolean = false
)

fun Order.effectiveReceivableAmount(): Double {
    val orderAmount = items.sumOf { it.subTotal }
    val restockAmount = restockRecords
        .flatMap { it.items }
        .sumOf { it.price * it.quantity }
    /**
     * Returned items are valued at their order item's price, and a return whose orderItemId
     * matches no item counts as zero.
     */
    val priceByItemId = items.associate { it.id to it.price }
    val refundAmount = returnRecords
        .flatMap { it.items }
        .sumOf { (priceByItemId[it.orderItemId] ?: 0.0) * it.quantity }
    return money(orderAmount + restockAmount - refundAmount)
}

/**
 * Refunds subtract, so receipts of 150 and a refund of 30 give 120; a net negative sum is clamped
 * to zero by money.
 */
fun Order.effectivePaidAmount(): Double =
    money(
        paymentRecords
            .filterNot { it.isDeleted }
            .sumOf { if (it.type == OrderPaymentType.RECEIPT) it.amount else -it.amount }
    )

fun Order.receivedAmount(): Double =
    money(paymentRecords.filter { !it.isDeleted && it.type == OrderPaymentType.RECEIPT }.sumOf { it.amount })

fun Order.refundedAmount(): Double =
    money(paymentRecords.filter { !it.isDeleted && it.type == OrderPaymentType.REFUND }.sumOf { it.amount })

/**
 * Both differences are clamped at zero: with receivable 100 and paid 120, outstanding is 0 and
 * refundable is 20.
 */
fun Order.outstandingAmount(): Double = money(effectiveReceivableAmount() - effectivePaidAmount())

fun Order.refundableAmount(): Double = money(effectivePaidAmount() - effectiveReceivableAmount())

fun Order.withNormalizedPayments(): Order {
    if (paymentStatus == PaymentStatus.HISTORICAL_UNVERIFIED ||
        financialVerificationStatus == "UNVERIFIED"
    ) {
        return copy(
            paymentStatus = PaymentStatus.HISTORICAL_UNVERIFIED,
            payStatus = false,
            paidAmount = 0.0
        )
    }
    // Orders without payment records but with a paid amount get a synthetic opening receipt.
    val records = if (paymentRecords.isNotEmpty()) paymentRecords else {
        val openingPaid = money(paidAmount ?: 0.0)
        if ((paidAmount ?: 0.0) <= 0.0) emptyList() else {
            listOf(
                OrderPaymentRecord(
                    id = UUID.nameUUIDFromBytes("heji-payment:$id:opening".toByteArray()).toString(),
                    orderId = id,
                    amount = openingPaid,
                    paymentMethod = paymentMethod,
                    occurredAt = createdAt,
                    note = "历史已收/期初付款",
                    operatorName = "历史数据",
                    createdAt = createdAt,
                    updatedAt = updatedAt ?: createdAt
                )
            )
        }
    }
    val paid = records.asSequence()
        .filterNot { it.isDeleted }
        .sumOf { if (it.type == OrderPaymentType.RECEIPT) it.amount else -it.amount }
        .let(::money)
    val receivable = copy(paymentRecords = records).effectiveReceivableAmount()
    // A refund with nothing left paid is checked before plain UNPAID. The half-cent margin absorbs
    // rounding: paid 99.99 against receivable 100 gives 99.995 < 100, so the status is PARTIAL.
    val normalizedStatus = when {
        paid <= 0.0 && records.any { !it.isDeleted && it.type == OrderPaymentType.REFUND } -> PaymentStatus.REFUNDED
        paid <= 0.0 -> PaymentStatus.UNPAID
        paid + 0.005 < receivable -> PaymentStatus.PARTIAL
        else -> PaymentStatus.PAID
    }
    val totalAmount = items.sumOf { it.subTotal }
    return copy(
        paymentRecords = records,
        paymentStatus = normalizedStatus,
        payStatus = receivable > 0.0 && paid + 0.005 >= receivable,
        paidAmount = paid,
        paymentMethod = records.lastOrNull { !it.isDeleted }?.paymentMethod ?: paymentMethod,
        totalAmount = totalAmount
    )
}

fun mergePaymentRecords(
    local: List<OrderPaymentRecord>,
    cloud: List<OrderPaymentRecord>
): List<OrderPaymentRecord> {
    // For a shared id, the latest updatedAt wins; on a tie the deleted copy wins because false
    // sorts before true.
    return (local + cloud).groupBy { it.id }.map { (_, records) ->
        records.maxWith(
            compareBy<OrderPaymentRecord> { it.updatedAt }.then(compareBy { it.isDeleted })
        )
    }.sortedByDescending { it.occurredAt }
}

/**
 * Negatives become zero before rounding to cents: -5.0 gives 0.0, and 12.346 gives 12.35.
 */
private fun money(value: Double): Double =
    kotlin.math.round(value.coerceAtLeast(0.0) * 100.0) / 100.0
