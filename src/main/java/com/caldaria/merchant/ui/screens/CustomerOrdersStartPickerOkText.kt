/*
 * Draws the start-date picker's confirm-button text: the localized ok string in the supplied
 * palette's primary color, shaped to fit a RowScope button slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class CustomerOrdersStartPickerOkText(
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(appString(R.string.ok), color = colors.primary)
    }
}
