/*
 * Shows the production-date-or-lot hint resource as 11 sp text in the tertiary colour of the
 * passed AppColors, styled the same as SupplierPhoneHintText.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Suppress("DuplicatedCode")
@Composable
internal fun ProductionDateHintText(colors: AppColors) {
    Text(
        text = stringResource(R.string.stock_in_production_date_or_lot_hint),
        color = colors.textTertiary,
        fontSize = 11.sp,
    )
}
