/*
 * Holds the outcome of scanning a pesticide code: catalog candidates, read and inferred
 * registration numbers, trace details, which lookups ran, and catalog metadata. Every field has a
 * default, so an empty result needs no arguments.
 */
package com.caldaria.merchant.data.api

data class PesticideScanResult(
    val candidates: List<PesticideCatalogCandidate> = emptyList(),
    val registrationNumbers: List<String> = emptyList(),
    val inferredRegistrationNumbers: List<String> = emptyList(),
    val traceUnitCodes: List<String> = emptyList(),
    val resolvedUrl: String? = null,
    val tracePageFetched: Boolean = false,
    val codeType: String = "UNKNOWN",
    val officialLookupPerformed: Boolean = false,
    val detailsEnriched: Boolean = false,
    val catalogTotal: Int = 0,
    val catalogVersion: String? = null,
    val message: String = "",
    val traceItem: PesticideCatalogItem? = null,
    val traceFields: Map<String, String> = emptyMap()
)
