/*
 * Draws the delete icon at 26 dp with a localized content description; it takes no scope, so it
 * can sit in any composable slot, such as an icon button.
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

object DeleteIcon {
    @Composable
    operator fun invoke() {
        // Color.Unspecified turns off tinting, so the drawable keeps its own colors instead of
        // taking the surrounding content color.
        Icon(
            painter = com.caldaria.merchant.ui.components.hejiPainter(R.drawable.heji_utility_delete),
            contentDescription = appString(R.string.delete),
            modifier = Modifier.size(26.dp),
            tint = Color.Unspecified
        )
    }
}
