/*
 * Renders the localized cancel string in the theme's secondary text colour at medium weight. It
 * takes no click handler, so the caller supplies any action around it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun CancelLabel(colors: AppColors) {
  Text(stringResource(R.string.cancel), color = colors.textSecondary, fontWeight = FontWeight.Medium)
}
