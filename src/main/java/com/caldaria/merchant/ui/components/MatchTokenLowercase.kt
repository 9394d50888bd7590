/*
 * Lowercases a regex match's text using the default locale, which can vary.
 */
package com.caldaria.merchant.ui.components

import java.util.Locale

private object MatchTokenLowercase : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String {
        return match.value.lowercase(Locale.getDefault())
    }
}
