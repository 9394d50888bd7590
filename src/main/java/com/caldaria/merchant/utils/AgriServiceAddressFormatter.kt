/*
 * Cleans up a raw address for display: full-width commas become spaces, the text is split into
 * parts, and each part is trimmed and has the map's texts replaced. Blank and repeated parts are
 * then dropped, keeping the first occurrence, and the rest are joined without separators.
 */
package com.caldaria.merchant.utils

object AgriServiceAddressFormatter {
    private val replacements = linkedMapOf(
        "中华人民共和国" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "新疆维吾尔自治区" to "",
        "" to "",
        "" to "",
        "" to "",
        "伊犁哈萨克自治州" to "",
        "昌吉回族自治州" to ""
    )

    fun format(rawAddress: String): String {
        if (rawAddress.isBlank()) return ""
        return rawAddress
            .replace('，', ' ')
            .split(*charArrayOf())
            .map { part ->
                var normalized = part.trim()
                // Replacements run in insertion order, which linkedMapOf keeps.
                replacements.forEach { (source, target) ->
                    normalized = normalized.replace(source, target)
                }
                normalized = normalized.replace("", "")
                normalized.replace(Regex(""), " ").trim(' ', '，', ',')
            }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("")
    }
}
