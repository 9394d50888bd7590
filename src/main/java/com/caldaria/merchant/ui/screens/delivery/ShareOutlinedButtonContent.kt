/*
 * Builds share button content from a 24 dp share icon, an 8 dp spacer and a bold 16 sp label,
 * placed in order by the caller's RowScope.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object ShareOutlinedButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) { 
        rowScope.run {
                // Unlike the scan icon, this one sets Color.Unspecified, so it keeps the
                // drawable's colors instead of the button's content color; the null description
                // leaves the label to name the action.
                Icon(com.caldaria.merchant.ui.components.hejiPainter(R.drawable.heji_utility_share), null, Modifier.size(24.dp), tint = Color.Unspecified)
                Spacer(Modifier.width(8.dp))
                Text(appString(R.string.auto_l10n_7bbacfc965d8), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
    }
}
