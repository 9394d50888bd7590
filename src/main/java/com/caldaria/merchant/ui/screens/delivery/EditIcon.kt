/*
 * Draws the edit icon at 24 dp with a localized content description for accessibility services;
 * that is two dp smaller than the delete and share icons.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object EditIcon {
    @Composable
    operator fun invoke() {
        // Passing Color.Unspecified as the tint leaves the drawable's built-in colors untouched,
        // whatever content color the parent provides.
        Icon(
            painter = com.caldaria.merchant.ui.components.hejiPainter(R.drawable.heji_utility_edit),
            contentDescription = appString(R.string.auto_l10n_69d14924ffad),
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}
