/*
 * Shows an already formatted date string as medium-weight 15sp text in the theme's primary text
 * color, with the same padding as SignerNameField.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun DateTextLabel(colors: AppColors, dateText: String) {
    // The string is shown exactly as passed; no parsing, formatting or locale handling happens
    // here.
    androidx.compose.material3.Text(
        text = dateText,
        color = colors.textPrimary,
        fontSize = 15.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)
    )
}
