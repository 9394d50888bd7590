/*
 * Draws a localized label in semibold weight and the given primary color. Invoke takes a RowScope
 * so that an instance can be called from a button's row content.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class PrimaryTextButtonLabel(
    private val textPrimary: Color
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = appString(R.string.auto_l10n_e8b67408b3ae),
            color = textPrimary,
            fontWeight = FontWeight.SemiBold
        )
    }
}
