/*
 * Builds the inside of a gallery button: an icon, a gap and a semibold label, laid out by the
 * caller's Row.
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

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal object DeliveryBatchGalleryButtonContent {

    /**
     * The 6 dp spacer keeps the 25 dp icon apart from the label; Color.Unspecified keeps the
     * drawable's own colors, and the null contentDescription makes screen readers skip the icon.
     */
    val lambda: @Composable RowScope.() -> Unit = {
        Icon(painter = hejiPainter(R.drawable.heji_utility_gallery), contentDescription = null, modifier = Modifier.size(25.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(6.dp))
        Text(text = appString(R.string.dpp_gallery), fontWeight = FontWeight.SemiBold)
    }
}
