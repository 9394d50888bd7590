/*
 * Renders one 13sp label in the theme's secondary text color within a RowScope, matching the
 * string and style of the voice order card's manual-input text button.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

class TextButtonContent(
    private val colors: AppColors
) {
    @Composable
    fun RowScope.Content() {
        Text(
            appString(R.string.auto_l10n_958873e2bc4b),
            color = colors.textSecondary,
            fontSize = 13.sp
        )
    }
}
