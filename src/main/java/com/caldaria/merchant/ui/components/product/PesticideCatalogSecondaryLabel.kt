/*
 * Shows a fixed localized label in the theme's secondary text color at 14sp; the RowScope receiver
 * means it can only be called inside a Row.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun RowScope.PesticideCatalogSecondaryLabel(colors: AppColors) {
    Text(text = stringResource(R.string.auto_l10n_479fcc1cc066), color = colors.textSecondary, fontSize = 14.sp)
}
