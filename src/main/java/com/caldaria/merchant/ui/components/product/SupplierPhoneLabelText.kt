/*
 * Shows the supplier phone label resource in the secondary colour at default size, while
 * SupplierPhoneHintText supplies the smaller tertiary hint.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Suppress("DuplicatedCode")
@Composable
internal fun SupplierPhoneLabelText(colors: AppColors) {
    Text(
        text = stringResource(R.string.stock_in_supplier_phone),
        color = colors.textSecondary,
    )
}
