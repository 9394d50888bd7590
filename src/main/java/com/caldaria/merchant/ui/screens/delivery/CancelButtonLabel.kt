/*
 * Shows the localized cancel string as a Text in the app's tertiary text color, usable only as a
 * label inside a Row.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
fun RowScope.CancelButtonLabel(colors: AppColors) {
    Text(appString(R.string.cancel), color = colors.textTertiary)
}
