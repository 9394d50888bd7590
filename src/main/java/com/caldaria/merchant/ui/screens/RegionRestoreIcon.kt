/*
 * Supplies a white Restore icon from the Material icon set as content for a slot that takes a bare
 * composable.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object RegionRestoreIcon {
    /**
     * No label sits beside this icon, so its content description is the only name for the action;
     * the fixed white tint ignores the surrounding content color.
     */
    val lambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Restore,
            contentDescription = appString(R.string.auto_l10n_9cbf18db9d58),
            tint = Color.White
        )
    }
}
