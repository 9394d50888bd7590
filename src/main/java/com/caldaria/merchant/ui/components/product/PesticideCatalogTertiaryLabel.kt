/*
 * Shows a fixed localized label in the theme's tertiary text color at 13sp, one size below the
 * secondary label; the RowScope receiver limits it to Rows.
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
internal fun RowScope.PesticideCatalogTertiaryLabel(colors: AppColors) {
    Text(text = stringResource(R.string.auto_l10n_f6e9d3ccc011), color = colors.textTertiary, fontSize = 13.sp)
}
