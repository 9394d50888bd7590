/*
 * Draws a small close icon as a composable function object, using the theme colors captured when
 * it was built. The icon is 18 dp, tinted with the tertiary text color, and passes null as its
 * content description.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors

internal class StockHistoryCloseIcon(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Close,
            null,
            modifier = Modifier.size(18.dp),
            tint = colors.textTertiary
        )
    }
}
