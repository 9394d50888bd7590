/*
 * Strips whitespace from ID numbers and uppercases them, then validates the normalized form.
 */
package com.caldaria.merchant.data.model

/** 统一身份证号格式；空值视为有效，15 位只校验格式，18 位另校验末位校验码。 */
fun normalizeCustomerIdentity(value: String): String =
    value.replace(Regex("\\s"), "").uppercase()

fun isValidCustomerIdentity(value: String): Boolean {
    val id = normalizeCustomerIdentity(value)
    if (id.isEmpty()) return true
    if (id.matches(Regex("\\d{15}"))) return true
    if (!id.matches(Regex("\\d{17}[0-9X]"))) return false
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    val codes = "10X98765432"
    // Each of the first 17 digits is multiplied by its weight; the sum modulo 11 picks the
    // expected last character from codes.
    val sum = weights.indices.sumOf { id[it].toString().toInt() * weights[it] }
    return codes[sum % 11] == id.last()
}
