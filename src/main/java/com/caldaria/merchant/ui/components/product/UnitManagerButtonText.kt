/*
 * Bold, primary-coloured localized text meant to be emitted inside a Row-like layout.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.R

/**
 * This is not a function type: invoke is a RowScope member extension, so it can only be called as
 * instance() inside a RowScope receiver, such as a Button content lambda.
 */
internal class UnitManagerButtonText(private val colors: AppColors) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = appString(R.string.auto_l10n_33246f6a5e5b),
            color = colors.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}
