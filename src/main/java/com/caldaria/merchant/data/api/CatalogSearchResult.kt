/*
 * Public type with the same fields and defaults as the internal CatalogSearchResponse.
 */
package com.caldaria.merchant.data.api

data class CatalogSearchResult(
    val items: List<PesticideCatalogItem> = emptyList(),
    val catalogTotal: Int = 0,
    val version: String? = null,
    val updatedAt: Long? = null,
    val detailEnriched: Int = 0,
    val detailCoveragePercent: Double = 0.0,
)
