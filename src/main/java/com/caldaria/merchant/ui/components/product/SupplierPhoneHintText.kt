/*
 * Shows the supplier phone hint resource as 11 sp text in the tertiary colour, unlike
 * SupplierPhoneLabelText, which uses the secondary colour at default size.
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
internal fun SupplierPhoneHintText(colors: AppColors) {
    Text(
        text = stringResource(R.string.stock_in_supplier_phone_hint),
        color = colors.textTertiary,
        fontSize = 11.sp,
    )
}
