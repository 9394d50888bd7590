/*
 * Composable label for the delete action that reads the delivery_delete_batch string and colours
 * it with the theme's error colour, the same tint as the delete icon.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun DeliveryBatchCardDeleteText(colors: AppColors) {
    Text(
        text = stringResource(R.string.delivery_delete_batch),
        color = colors.error,
    )
}
