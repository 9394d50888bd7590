/*
 * Binds a caller-owned text state to a compact field with at least three lines inside a lazy list
 * item, so every edit lands in that state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun LazyItemScope.DescriptionItem(
    description: MutableState<String>
) {
  CompactField(
      value = description.value,
      onValueChange = {
        description.value = it
      },
      label = appString(R.string.auto_l10n_e33e0236a043),
      placeholder = appString(R.string.auto_l10n_03f43de0c5fe),
      minLines = 3
  )
}
