/*
 * Builds a save button's content inside a row: a 22 dp icon, then a 6 dp gap, then a bold save
 * label, placed in that order along the row.
 */
package com.caldaria.merchant.ui.screens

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

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

object SaveButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        // Color.Unspecified keeps the save drawable in its own colors instead of tinting it with
        // the content color.
        Icon(
            hejiPainter(R.drawable.heji_utility_save),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.Unspecified
        )
        // The gap uses width because the row places its children horizontally, so this separates
        // icon and label by 6 dp.
        Spacer(Modifier.width(6.dp))
        Text(appString(R.string.warehouse_save), fontWeight = FontWeight.Bold)
    }
}
