/*
 * Shows a weight hint resource in the theme's tertiary text color, at the default text size.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun WeightHintText(colors: AppColors) {
    Text(
        text = stringResource(id = R.string.product_roll_weight_hint),
        color = colors.textTertiary
    )
}
