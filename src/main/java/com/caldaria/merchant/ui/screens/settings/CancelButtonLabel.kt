package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Cancel button content. The with block only supplies the receiver, and nothing here uses
 * RowScope.
 */
internal class CancelButtonLabel(
    private val colors: AppColors,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            Text(appString(R.string.auto_l10n_52b7c8fada92), color = colors.textSecondary)
        }
    }
}
