/*
 * Draws the OK label for a row-scoped button slot, using the ok string resource in the theme's
 * primary color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.R

private class OkButtonLabel(
    private val colors: AppColors,
) : @Composable RowScope.() -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    Text(text = appString(R.string.ok), color = colors.primary)
  }
}
