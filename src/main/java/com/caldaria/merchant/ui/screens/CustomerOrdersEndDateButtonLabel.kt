/*
 * Renders the end-date button's 12sp label: the shared custom end date formatted with the given
 * pattern, or a localized placeholder while it is null.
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

internal class CustomerOrdersEndDateButtonLabel(
    private val dateFormat: SimpleDateFormat,
    private val customEndDate: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Reading the state here makes the label recompose when a confirm writes a new date.
        val text = if (customEndDate.value != null) {
            dateFormat.format(Date(customEndDate.value!!))
        } else {
            appString(R.string.auto_l10n_f4b9b2b5de8a)
        }
        Text(text, fontSize = 12.sp)
    }
}
