/*
 * Draws a tiny tag with the imported-history string in the theme's info color. The instance is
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

private class ProductGridItemImportedLabel(
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 5dp by 2dp padding and the 9sp size match the pending tag.
        Text(
            stringResource(R.string.history_imported),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = colors.info, fontSize = 9.sp
        )
    }
}
