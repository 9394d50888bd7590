/*
 * Shows the follow-up form's section heading, picking one of two titles by comparing the shared
 * type value with a localized string, above a fixed subtitle.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class FollowUpTitleItem(
    private val type: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The comparison uses the string for the current locale, so type must hold that exact text
        // for the first title to show.
        FormSectionTitle(
            if(type.value==appString(R.string.auto_l10n_0bec7250da3c))
                appString(R.string.auto_l10n_0b4f5e12eb37)
            else
                appString(R.string.auto_l10n_b471a5d7f029),
            appString(R.string.auto_l10n_2bee353d52c0)
        )
    }
}
