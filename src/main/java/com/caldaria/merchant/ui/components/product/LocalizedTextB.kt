/*
 * Shows one localized string, looked up through appString, as 12 sp text in the tertiary colour,
 * unlike LocalizedTextA, which uses the secondary colour at default size.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Suppress("DuplicatedCode")
@Composable
internal fun LocalizedTextB(colors: AppColors) {
    Text(
        text = appString(R.string.auto_l10n_3a71703498ab),
        color = colors.textTertiary,
        fontSize = 12.sp,
    )
}
