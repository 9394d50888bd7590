/*
 * Draws the OK label for the custom start picker, using the localized string and the theme's
 * primary color held from construction.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.R

internal class CustomStartPickerOkText(
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // The RowScope argument lets this be called from a button's row content, but the label
        // itself does not use it.
        Text(
            text = appString(R.string.ok),
            color = colors.primary,
        )
    }
}
