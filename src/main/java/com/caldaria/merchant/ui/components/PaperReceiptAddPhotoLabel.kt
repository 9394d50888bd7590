/*
 * Draws the content of an add-photo button inside a Row: a 26 dp icon, an 8 dp gap, then the
 * prv_add_photo string at 16 sp in the theme's textOnPrimary color.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.PaperReceiptAddPhotoLabel(themeColors: AppColors) {
    val menuPainter = hejiPainter(R.drawable.heji_utility_add)
    // The Unspecified tint keeps the drawable's own colors instead of applying the default content
    // color. The null contentDescription marks the icon as decorative, so the text beside it
    // carries the meaning for accessibility.
    Icon(
        painter = menuPainter,
        contentDescription = null,
        modifier = Modifier.Companion.size(26.dp),
        tint = Color.Companion.Unspecified
    )
    Spacer(modifier = Modifier.Companion.width(8.dp))
    Text(
        text = appString(R.string.prv_add_photo),
        color = themeColors.textOnPrimary,
        fontSize = 16.sp
    )
}
