/*
 * Shows a small grey caption above a row of chips, keeping the chosen chip in a state the caller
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
internal fun LazyItemScope.IssueItem(issue: MutableState<String>) {
  Text(text = appString(R.string.auto_l10n_b7c588c4608e), color = Color(0xFF69736F), fontSize = 12.sp)
  // issueTypes supplies the options, and each pick is written back into issue so the caller reads
  // the choice from there.
  SelectionChips(options = issueTypes, selected = issue.value, onSelected = { issue.value = it })
}
