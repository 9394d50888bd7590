/*
 * Renders the localized OK label in the theme's primary color through the appString helper, as
 * button content within a RowScope.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

private class OkButtonText(private val colors: AppColors) {
    @Composable
    operator fun RowScope.invoke() {
                Text(appString(R.string.ok), color = colors.primary)
    }
}
