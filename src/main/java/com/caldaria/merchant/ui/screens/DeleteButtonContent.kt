/*
 * Supplies a button label that shows the localized delete string.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R

/**
 * The RowScope receiver lets this lambda fill Row-based content slots directly.
 */
private val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete))
}
