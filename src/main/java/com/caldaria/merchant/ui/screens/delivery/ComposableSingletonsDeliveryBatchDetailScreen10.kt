/*
 * Supplies RowScope content made of one text label from a string resource.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * It sets no weight or spacing, so it inherits the enclosing text style.
 */
val lambda10: @Composable RowScope.() -> Unit = { Text(appString(R.string.auto_l10n_515ce419ba07)) }
