/*
 * Turns a match's number group and unit group into a normalized measure token, or null when the
 * number won't parse.
 */
package com.caldaria.merchant.ui.components

private object MeasureTokenExtractor : (MatchResult) -> String? {
    override fun invoke(match: MatchResult): String? {
        val number = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return null
        return normalizeMeasureToken(number, match.groupValues.getOrNull(2) ?: "")
    }
}
