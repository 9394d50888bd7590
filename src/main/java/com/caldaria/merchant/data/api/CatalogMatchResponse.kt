/*
 * Wraps matched catalog candidates, defaulting to an empty list when none arrive.
 */
package com.caldaria.merchant.data.api

internal data class CatalogMatchResponse(
    val candidates: List<PesticideCatalogCandidate> = emptyList(),
)
