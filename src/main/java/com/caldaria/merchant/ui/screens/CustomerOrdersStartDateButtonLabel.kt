/*
 * Renders the start-date button's 12sp label: the shared custom start date formatted with the
 * given pattern, or a localized placeholder while it is null.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date

internal class CustomerOrdersStartDateButtonLabel(
    private val dateFormat: SimpleDateFormat,
    private val customStartDate: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Reading the state here makes the label recompose when a confirm writes a new date.
        val text = if (customStartDate.value != null) {
            dateFormat.format(Date(customStartDate.value!!))
        } else {
            appString(R.string.auto_l10n_1f2919689118)
        }
        Text(text, fontSize = 12.sp)
    }
}
