/*
 * Draws the heji_utility_more icon at 27 dp, the largest of the icon objects here, with a
 * localized string as its accessibility description.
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

object MoreIcon {
    @Composable
    operator fun invoke() {
        // The tint is unspecified, so the drawable renders in its own colors; a tint would flatten
        // it to a single color.
        Icon(
            painter = com.caldaria.merchant.ui.components.hejiPainter(R.drawable.heji_utility_more),
            contentDescription = appString(R.string.auto_l10n_9b0c6c7858bf),
            modifier = Modifier.size(27.dp),
            tint = Color.Unspecified
        )
    }
}
