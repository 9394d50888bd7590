/*
 * Draws a small semibold brand tag in the theme's primary color. The instance is itself the
 * composable lambda, so it can fill any @Composable () -> Unit slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

private class ProductGridItemBrandLabel(
    private val brand: String,
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text is the localized prefix, a middle dot, then the brand as given. An empty brand
        // still leaves the prefix and the dot showing.
        Text(
            text = "${appString(R.string.auto_l10n_a7d7e5a6a6a2)} · $brand",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = colors.primary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
