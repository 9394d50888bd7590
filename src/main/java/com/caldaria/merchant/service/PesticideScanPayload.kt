/*
 * Holds one scan's parse results: raw text, registrations, trace codes, suffixes, search
 * candidates and a code-type label.
 */
package com.caldaria.merchant.service

data class PesticideScanPayload(
    val rawContent: String,
    val registrationNumbers: List<String>,
    val inferredRegistrationNumbers: List<String>,
    val traceUnitCodes: List<String>,
    val registrationSuffixes: List<String>,
    val searchCandidates: List<String>,
    val codeType: String,
)
