/*
 * Lays out scan button content as a 20 dp icon, an 8 dp gap and a bold 16 sp label, placed left to
 * right by the caller's RowScope.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object ScanButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) { 
        rowScope.run {
                // A null description makes accessibility services skip the icon, since the label
                // beside it carries the text; with no tint set, the icon takes the enclosing
                // content color.
                Icon(com.caldaria.merchant.ui.components.hejiPainter(R.drawable.heji_utility_scan), null, Modifier.size(20.dp))
                // The width spacer separates the icon and label horizontally because the row
                // places children side by side.
                Spacer(Modifier.width(8.dp))
                Text(appString(R.string.auto_l10n_e2020e350d81), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
    }
}
