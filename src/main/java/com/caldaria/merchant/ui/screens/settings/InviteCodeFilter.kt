package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class InviteCodeFilter(
    private val inviteCode: MutableState<String>,
) : (String) -> Unit {
    /**
     * Filtering before take(6) means separators don't count toward the limit: "ab-12-cd-9" becomes
     * "AB12CD". Locale.ROOT keeps uppercasing independent of device language.
     */
    override fun invoke(input: String) {
        // Keep only letters and digits, uppercased, at most six characters
        inviteCode.value = input
            .filter { it.isLetterOrDigit() }
            .uppercase(Locale.ROOT)
            .take(6)
    }
}
