/*
 * Renders a 12 sp caption above a set of selection chips drawn from results; the chip equal to the
 * shared state's value shows as selected, and a tap writes that option back.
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
private fun LazyItemScope.ResultChipsItem(resultDelegate: MutableState<String>) {
    Text(
        text = appString(R.string.auto_l10n_026ad0233763),
        color = Color(0xFF69736F),
        fontSize = 12.sp
    )
    SelectionChips(
        options = results,
        selected = resultDelegate.value,
        onSelected = { resultDelegate.value = it }
    )
}
