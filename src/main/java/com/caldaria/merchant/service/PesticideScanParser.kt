/*
 * Turns raw scanned strings into a structured payload of pesticide registration numbers and trace
 * codes. parse trims the input, URL-decodes it repeatedly, pulls short values out of URL query
 * parameters, path segments and fragments, and then runs the registration and trace-code patterns
 * over every decoded form. Trace codes yield six-digit suffixes and inferred registration numbers.
 * These, together with explicit registrations, embedded values and plain text, feed a capped list
 * of search candidates. preferredContent parses several scans and keeps the one whose payload
 * ranks highest.
 */
package com.caldaria.merchant.service

import java.net.URI
import java.net.URLDecoder

object PesticideScanParser {
    private val registrationRegex = Regex("""(?:农药登记证号|登记证号|LICENSE|PD|PS)[:：]?([A-Za-z0-9\-]{6,40})""", RegexOption.IGNORE_CASE)
    /**
     * Matches 17-character unit codes: a leading 1–3, six digits or six asterisks, two digits,
     * three letters and five digits; IGNORE_CASE also admits lowercase letters.
     */
    private val traceUnitCodeRegex = Regex("""\b([123])(?:\d{6}|\*{6})\d{2}[A-Z]{3}\d{5}\b""", RegexOption.IGNORE_CASE)
    private val labelledTraceCodeRegex = Regex(
        """(?:追溯码|追溯信息码|信息码)[:：]?\s*((?:\d[\s-]?){32,})""",
        RegexOption.IGNORE_CASE,
    )
    private val usefulTextRegex = Regex("""^[\u4E00-\u9FFFA-Za-z0-9\-_/#]{2,80}$""")

    /**
     * Returns the trimmed winning string, not its payload. maxByOrNull keeps the first of equally
     * ranked inputs and yields null when the list is empty or all blank.
     */
    fun preferredContent(values: List<String>): String? {
        return values
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .map { content -> content to parse(content) }
            .maxByOrNull { (_, payload) -> rank(payload) }
            ?.first
    }

    fun parse(content: String): PesticideScanPayload {
        val trimmed = content.trim()
        if (trimmed.isBlank()) {
            return PesticideScanPayload(
                rawContent = "",
                registrationNumbers = emptyList(),
                inferredRegistrationNumbers = emptyList(),
                traceUnitCodes = emptyList(),
                registrationSuffixes = emptyList(),
                searchCandidates = emptyList(),
                codeType = "UNKNOWN",
            )
        }

        // Repeatedly URL-decode the content (up to three forms) until it no longer changes.
        val decodedValues = generateSequence(trimmed) { value ->
            decode(value).takeIf { decoded -> decoded != value }
        }.take(3).toList()
        // Embedded values come only from URL forms; each is itself decoded up to three forms
        // before matching.
        val embeddedValues = decodedValues
            .flatMap(::extractEmbeddedValues)
        val allValues = (decodedValues + embeddedValues
            .flatMap { value ->
                generateSequence(value) { item ->
                    decode(item).takeIf { decoded -> decoded != item }
                }.take(3).toList()
            }).distinct()

        val explicitRegistrations = allValues
            .flatMap { value -> registrationRegex.findAll(value).map { match -> normalizeRegistration(match.value) }.toList() }
            .filter { it.length >= 6 }
            .distinct()

        val traceUnitCodes = allValues.flatMap { value -> extractTraceCodes(value) }.distinct()
        // Characters 1–6 follow the leading digit; all-asterisk codes give "******" and are
        // dropped by the digit filter.
        val suffixes = traceUnitCodes
            .map { code -> code.substring(1, 7) }
            .filter { suffix -> suffix.any(Char::isDigit) }
            .distinct()
        val inferredRegistrations = traceUnitCodes.mapNotNull(::inferRegistrationNumber).distinct()

        val usefulText = trimmed.takeIf { !looksLikeUrl(it) && usefulTextRegex.matches(it) }

        // Earlier branches win, so a 13-digit string counts as PRODUCT_BARCODE only when no trace
        // code or registration was found in any decoded form.
        val codeType = when {
            traceUnitCodes.isNotEmpty() -> "PESTICIDE_UNIT_CODE"
            explicitRegistrations.isNotEmpty() -> "REGISTRATION_NUMBER"
            looksLikeUrl(trimmed) -> "TRACE_URL"
            Regex("""^\d{13}$""").matches(trimmed) -> "PRODUCT_BARCODE"
            else -> "TEXT"
        }

        return PesticideScanPayload(
            rawContent = trimmed,
            registrationNumbers = explicitRegistrations,
            inferredRegistrationNumbers = inferredRegistrations,
            traceUnitCodes = traceUnitCodes,
            registrationSuffixes = suffixes,
            searchCandidates = (explicitRegistrations + inferredRegistrations + suffixes + embeddedValues + listOfNotNull(usefulText))
                .map(String::trim)
                .filter { it.length in 2..80 && it !in traceUnitCodes }
                .distinctBy { it.uppercase() }
                .take(10),
            codeType = codeType,
        )
    }

    // Higher rank means the scanned content carries more specific product information.
    private fun rank(payload: PesticideScanPayload): Int = when {
        // Only rank feeds preferredContent; explicit registrations outrank trace codes, which
        // outrank bare trace URLs.
        payload.registrationNumbers.isNotEmpty() -> 4
        payload.traceUnitCodes.isNotEmpty() -> 3
        payload.codeType == "TRACE_URL" -> 2
        else -> 1
    }

    private fun extractTraceCodes(value: String): List<String> {
        val codes = mutableListOf<String>()
        traceUnitCodeRegex.findAll(value).mapTo(codes) { it.value }
        labelledTraceCodeRegex.findAll(value).forEach { match ->
            val digits = match.groupValues[1].filter { it.isDigit() }
            if (digits.length >= 32) {
                codes += digits
            }
        }
        return codes
    }

    // The leading digit of a trace code selects the registration prefix; the next six digits form its number.
    private fun inferRegistrationNumber(traceCode: String): String? {
        // Example: "3123456…" selects "PD" and six digits "123456", giving "PD20123456"; codes led
        // by other digits return null.
        if (traceCode.length < 7) return null
        val prefix = when (traceCode.first()) {
            '1' -> "HJZ"
            '2' -> "WP"
            '3' -> "PD"
            else -> return null
        }
        val six = traceCode.substring(1, 7)
        return "${prefix}20$six"
    }

    private fun extractEmbeddedValues(value: String): List<String> {
        if (!looksLikeUrl(value)) return emptyList()
        return runCatching {
            // Spaces are escaped so the URI constructor accepts them; any other parse failure
            // yields an empty list through runCatching.
            val uri = URI(value.replace(" ", "%20"))
            val values = mutableListOf<String>()
            // Each piece contributes only its text after the first '='; pieces without '=' become
            // empty and fail the length check.
            uri.rawQuery.orEmpty().split('&', ';', '#').forEach { parameter ->
                parameter.substringAfter('=', "").let(::decode).trim().takeIf {
                    it.length in 2..80 && usefulTextRegex.matches(it)
                }?.let(values::add)
            }
            // Path segments need at least four characters, stricter than query values, so short
            // segments are skipped.
            uri.path.orEmpty().split('/').forEach { segment ->
                decode(segment).trim().takeIf {
                    it.length in 4..80 && usefulTextRegex.matches(it)
                }?.let(values::add)
            }
            uri.fragment?.let(::decode)?.trim()?.takeIf {
                it.length in 2..80 && usefulTextRegex.matches(it)
            }?.let(values::add)
            values
        }.getOrDefault(emptyList())
    }

    /**
     * Example: "pd-00123456" becomes "PD-00123456", then "PD00123456", and finally "PD123456" once
     * the zeros after the letters are stripped.
     */
    private fun normalizeRegistration(value: String): String {
        return value.uppercase()
            .replace(Regex("""[-_\s]"""), "")
            .replace(Regex("""[(（)）]"""), "")
            .replace(Regex("""([A-Z]{2,4})0{2,}"""), "$1")
            .trimEnd('-')
    }

    /**
     * A malformed escape leaves the value unchanged, which also ends the repeated-decode sequences
     * in parse; '+' decodes to a space.
     */
    private fun decode(value: String): String {
        return runCatching {
            URLDecoder.decode(value, Charsets.UTF_8.name())
        }.getOrDefault(value)
    }

    private fun looksLikeUrl(value: String): Boolean {
        return value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true)
    }
}
