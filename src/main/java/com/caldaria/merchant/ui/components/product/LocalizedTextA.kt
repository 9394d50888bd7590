/*
 * Shows one localized string, looked up through appString rather than stringResource, in the
 * secondary text colour, with size and style left at the Text defaults.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Suppress("DuplicatedCode")
@Composable
internal fun LocalizedTextA(colors: AppColors) {
    Text(
        text = appString(R.string.auto_l10n_a9f67da274b0),
        color = colors.textSecondary,
    )
}
