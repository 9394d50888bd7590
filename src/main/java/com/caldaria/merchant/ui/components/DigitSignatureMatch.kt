/*
 * Turns a regex match into its matched text, returned exactly as found.
 */
package com.caldaria.merchant.ui.components

private object DigitSignatureMatch : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return match.value
    }
}
