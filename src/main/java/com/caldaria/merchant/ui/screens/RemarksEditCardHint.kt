/*
 * Shows the order-remark edit hint as Text, colored with the supplied palette's tertiary text
 * color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

internal class RemarksEditCardHint(private val colors: AppColors) {
    /**
     * As an operator invoke, an instance is called like a composable function from inside other
     * composables.
     */
    @Composable operator fun invoke() {
        Text(
            text = stringResource(R.string.edit_order_remark_hint),
            color = colors.textTertiary
        )
    }
}
