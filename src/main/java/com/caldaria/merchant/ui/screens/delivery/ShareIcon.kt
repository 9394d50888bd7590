/*
 * Draws the share icon at 26 dp with a localized content description, using the same drawable as
 * ShareOutlinedButtonContent but as a standalone icon.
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

object ShareIcon {
    @Composable
    operator fun invoke() {
        // Color.Unspecified as the tint keeps the drawable's own colors rather than the parent's
        // content color.
        Icon(
            painter = com.caldaria.merchant.ui.components.hejiPainter(R.drawable.heji_utility_share),
            contentDescription = appString(R.string.ziv_share),
            modifier = Modifier.size(26.dp),
            tint = Color.Unspecified
        )
    }
}
