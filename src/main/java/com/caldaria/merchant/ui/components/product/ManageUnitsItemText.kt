/*
 * A composable function object that renders a bold, primary-coloured localized label;
 * UnitOptionsMenuContent passes an instance as the text slot of its last dropdown item.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.R

internal class ManageUnitsItemText(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = appString(R.string.auto_l10n_f3f6a3430636),
            color = colors.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}
