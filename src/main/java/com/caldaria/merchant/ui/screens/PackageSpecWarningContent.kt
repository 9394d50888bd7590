/*
 * Shows a bulk package spec as a single line of warning-colored text, filling it into a localized
 * string resource.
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
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

@Composable
internal fun PackageSpecWarningContent(packageSpec: String) {
    // Only padding is set here, so when a caller wraps this in a tinted Surface, the 10 by 7 dp
    // inset decides the chip's size around the text.
    Text(
        text = appString(R.string.auto_l10n_be5f48d6e5db, packageSpec),
        color = AppTheme.colors.warning,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
    )
}
