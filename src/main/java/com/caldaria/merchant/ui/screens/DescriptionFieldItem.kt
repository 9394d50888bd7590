/*
 * Renders a multi-line description field inside a lazy list item, reading its text from the shared
 * MutableState and writing each edit straight back into it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun LazyItemScope.DescriptionFieldItem(descriptionDelegate: MutableState<String>) {
    // Three minimum lines give this field more room than the two-line fields.
    CompactField(
        value = descriptionDelegate.value,
        onValueChange = { descriptionDelegate.value = it },
        label = appString(R.string.auto_l10n_1ba869b082ed),
        placeholder = appString(R.string.auto_l10n_72605d82bdf2),
        minLines = 3
    )
}
