/*
 * Maps VIP tags to levels and back, and computes discounted prices rounded to cents.
 */
package com.caldaria.merchant.data.model

import kotlin.math.roundToInt

private val vipTags = setOf("VIP客户", "VIP1", "VIP2", "VIP3")

fun Customer.vipLevel(): CustomerVipLevel = when {
    tags.any { it.equals("VIP3", true) } -> CustomerVipLevel.VIP3
    tags.any { it.equals("VIP2", true) } -> CustomerVipLevel.VIP2
    // The generic VIP客户 tag also counts as VIP1; the highest matching level wins.
    tags.any { it.equals("VIP1", true) || it == "VIP客户" } -> CustomerVipLevel.VIP1
    else -> CustomerVipLevel.NONE
}

fun List<String>.withVipLevel(level: CustomerVipLevel): List<String> {
    // Every VIP tag is dropped case-insensitively first, so at most one remains afterwards.
    val preserved = filterNot { tag -> vipTags.any { it.equals(tag, true) } }
    val next = if (level == CustomerVipLevel.NONE) preserved else preserved + level.tag
    return next.distinct()
}

/** 折扣率限制在 0.1 到 1.0 之间，单价与小计始终四舍五入到分。 */
fun vipUnitPrice(originalPrice: Double, rate: Double): Double {
    val clamped = rate.coerceIn(0.1, 1.0)
    return (originalPrice * clamped * 100).roundToInt() / 100.0
}

fun vipLineSubtotal(originalPrice: Double, quantity: Number, rate: Double): Double =
    (vipUnitPrice(originalPrice, rate) * quantity.toDouble() * 100).roundToInt() / 100.0
