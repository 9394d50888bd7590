/*
 * Content for a RowScope slot, so it fits anywhere a RowScope composable lambda is expected. It
 * shows the localized cancel string in the theme's secondary text colour.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class CancelButtonText(private val colors: AppColors) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            appString(R.string.cancel),
            color = this@CancelButtonText.colors.textSecondary,
        )
    }
}
