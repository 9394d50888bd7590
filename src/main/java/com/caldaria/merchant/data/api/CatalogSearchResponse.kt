/*
 * Internal catalog search payload that mirrors CatalogSearchResult field for field, with identical
 * defaults.
 */
package com.caldaria.merchant.data.api

internal data class CatalogSearchResponse(
    val items: List<PesticideCatalogItem> = emptyList(),
    val catalogTotal: Int = 0,
    val version: String? = null,
    val updatedAt: Long? = null,
    val detailEnriched: Int = 0,
    val detailCoveragePercent: Double = 0.0,
)
