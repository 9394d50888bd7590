/*
 * Draws a tiny tag with the price-pending string in the theme's warning color. The instance is
 * itself a composable lambda for a @Composable () -> Unit slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

private class ProductGridItemPendingLabel(
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding and font size match the imported tag, so the two tags differ only in their
        // text and color.
        Text(
            stringResource(R.string.history_price_pending),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = colors.warning, fontSize = 9.sp
        )
    }
}
