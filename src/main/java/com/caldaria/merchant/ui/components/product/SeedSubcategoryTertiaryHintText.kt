/*
 * Renders the subcategory field's placeholder from a string resource, in the tertiary text color
 * at the default text size.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class SeedSubcategoryTertiaryHintText(
    private val colors: AppColors
) : @Composable () -> Unit {
    /**
     * Text is created on every invocation, so the color follows the given theme.
     */
    @Composable
    override fun invoke() = Text(appString(R.string.auto_l10n_006dd21a8c06), color = colors.textTertiary)
}
