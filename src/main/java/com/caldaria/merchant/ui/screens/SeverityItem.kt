/*
 * Shows a grey caption and a row of three chips, storing the chosen label in a state the caller
 * owns.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun LazyItemScope.SeverityItem(severity: MutableState<String>) {
  Text(text = appString(R.string.auto_l10n_d918e4778abe), color = Color(0xFF69736F), fontSize = 12.sp)
  // The stored value is the text appString returns for the picked resource, not the resource id,
  // so a saved selection matches a chip only while those strings stay the same.
  SelectionChips(
      options =
          listOf(
              appString(R.string.auto_l10n_c34638dd577c),
              appString(R.string.auto_l10n_3b2e3b88bb5e),
              appString(R.string.auto_l10n_5eb9e016e0e9)
          ),
      selected = severity.value,
      onSelected = { severity.value = it })
}
