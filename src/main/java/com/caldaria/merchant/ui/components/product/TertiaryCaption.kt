/*
 * Shows a fixed localized caption at 13sp in the tertiary text color of whichever AppColors
 * instance is passed in at construction.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

private class TertiaryCaption(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Text(
            stringResource(R.string.auto_l10n_5070c9832f70),
            color = colors.textTertiary,
            fontSize = 13.sp
        )
    }
}
