/*
 * Row-scoped text for a section action that shows a fixed localized string in the theme's primary
 * color at semibold weight, taking no data other than colors.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
private fun RowScope.SectionActionLabel(
    colors: AppColors,
) {
    Text(
        text = appString(R.string.auto_l10n_e12f5f8e8c20),
        color = colors.primary,
        fontWeight = FontWeight.SemiBold,
    )
}
