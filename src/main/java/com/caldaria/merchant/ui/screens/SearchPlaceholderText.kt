/*
 * Renders the inv_search_product string in the tertiary text color, wrapped as a composable lambda
 * so it can be passed as a text field slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

internal class SearchPlaceholderText(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(stringResource(R.string.inv_search_product), color = colors.textTertiary)
    }
}
