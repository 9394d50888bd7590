/*
 * Shows a fixed stock hint, resolved through the appString helper, in the theme's tertiary text
 * color at 14 sp.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
internal fun StockHintText(colors: AppColors) {
    Text(
        text = appString(R.string.auto_l10n_cc98544dbc8a),
        color = colors.textTertiary,
        fontSize = 14.sp
    )
}
