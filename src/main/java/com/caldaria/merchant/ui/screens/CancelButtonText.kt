/*
 * Renders the localized cancel label in the theme's secondary text color; the RowScope receiver
 * lets it serve as the content slot of a button row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

private class CancelButtonText(private val colors: AppColors) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = stringResource(R.string.cancel),
            color = colors.textSecondary
        )
    }
}
