/*
 * Renders the localized clear label as 13sp text in the theme's primary color; instances are
 * called like a composable function from inside a row.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Keeps the palette given at construction, so each call reads its current primary color.
 */
class ClearButtonLabel(private val colors: AppColors) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val c = colors
        Text(
            text = stringResource(R.string.esign_clear),
            color = c.primary,
            fontSize = 13.sp
        )
    }
}
