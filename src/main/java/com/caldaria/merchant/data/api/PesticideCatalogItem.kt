/*
 * Holds one pesticide registration record whose fields all default to empty or null, plus two
 * derived flags: whether the registration has lapsed against today's date, and whether the record
 * came from a traceability source.
 */
package com.caldaria.merchant.data.api

import java.time.LocalDate

/**
 * 农药数据库条目。
 */
data class PesticideCatalogItem(
    val id: String = "",
    val registrationNumber: String = "",
    val productName: String = "",
    val brand: String? = null,
    val brandAliases: List<String> = emptyList(),
    val registrant: String = "",
    val manufacturer: String? = null,
    val productionLicenseNumber: String? = null,
    val applicationScope: String? = null,
    val traceSourceUrl: String? = null,
    val specification: String? = null,
    val pesticideCategory: String? = null,
    val formulation: String? = null,
    val totalContent: String? = null,
    val activeIngredients: List<String> = emptyList(),
    val toxicity: String? = null,
    val validUntil: String? = null,
    val crops: List<String> = emptyList(),
    val controlTargets: List<String> = emptyList(),
    val applicationMethods: List<String> = emptyList(),
    val sourceName: String? = null
) {
    /** 登记有效期已过（validUntil 与今天的 yyyy-MM-dd 按字符串比较） */
    val isExpired: Boolean
        get() {
            // A missing validUntil counts as not expired.
            validUntil ?: return false
            // LocalDate.toString yields ISO yyyy-MM-dd for the system default zone.
            val today = LocalDate.now().toString()
            // Strict less-than, so an entry expiring today is still valid.
            return validUntil < today
        }

    /**
     * True when either the source name is the trace-page label or a non-blank trace URL exists.
     */
    val isFromTrace: Boolean
        get() = sourceName == "企业追溯页" || !traceSourceUrl.isNullOrBlank()
}
