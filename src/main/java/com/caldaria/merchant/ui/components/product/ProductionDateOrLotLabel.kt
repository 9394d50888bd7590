/*
 * Renders the localized production-date-or-lot caption as plain text in the theme's secondary text
 * color; it reads no state and handles no input.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Suppress("FunctionName")
@Composable
internal fun ProductionDateOrLotLabel(colors: AppColors) {
    Text(stringResource(R.string.stock_in_production_date_or_lot), color = colors.textSecondary)
}
