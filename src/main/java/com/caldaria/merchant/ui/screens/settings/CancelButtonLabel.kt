package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Cancel button content. Nothing here uses the RowScope receiver.
 */
internal fun CancelButtonLabel(
    colors: AppColors,
): @Composable RowScope.() -> Unit = {
        Text(appString(R.string.auto_l10n_52b7c8fada92), color = colors.textSecondary)
}
