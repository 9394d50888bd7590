/*
 * Renders the OK label for the end date picker's confirm button, using the localized string in the
 * theme's primary colour.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

internal class EndPickerOkText(private val colors: AppColors) {
    /**
     * As a RowScope extension, it can only be invoked from inside Row-scoped content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.ok), color = colors.primary)
    }
}
