/*
 * Supplies the shared close-icon content for the customer list screen.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * The Color.Unspecified tint draws the drawable in its own colors rather than the surrounding
 * content color. The cancel string is its content description, and the icon is 25.dp square.
 */
internal val customerListCloseIcon: @Composable () -> Unit = {
    Icon(hejiPainter(R.drawable.heji_utility_close), stringResource(R.string.cancel), Modifier.size(25.dp), Color.Unspecified)
}
