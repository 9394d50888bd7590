/*
 * Composable label for the start-delivery action that reads the delivery_start string and tints it
 * with the theme's info colour.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun DeliveryBatchCardStartText(colors: AppColors) {
    Text(
        text = stringResource(R.string.delivery_start),
        color = colors.info,
    )
}
