/*
 * Renders the subcategory field's label as small 12sp text in the secondary text color. The text
 * comes from a string resource through appString.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Used as the label slot of the pesticide subcategory text field.
 */
internal class SeedSubcategoryHintText(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = appString(R.string.auto_l10n_df78f2ef98ed),
            color = colors.textSecondary,
            fontSize = 12.sp
        )
    }
}
