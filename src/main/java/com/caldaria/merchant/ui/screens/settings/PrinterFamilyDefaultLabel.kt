/*
 * Draws a small SemiBold caption in the theme's primary colour, using the print_family_default
 * string. The class is private, so only code in this file can use it.
 */
package com.caldaria.merchant.ui.screens.settings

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

private class PrinterFamilyDefaultLabel(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
            Text(
                appString(R.string.print_family_default),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = colors.primary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
    }
}
