/*
 * Draws the standard Close icon, tinted with the theme's tertiary text color, with the clear
 * string resolved through appString as its content description.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class ClearIconContent(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit = Icon(Icons.Default.Close, contentDescription = appString(R.string.clear), tint = colors.textTertiary)
}
