/*
 * Draws one tab's icon, using the screen's drawable when it has one and its vector otherwise,
 * sized down on narrow phones and scaled by a shared state.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.ui.components.hejiPainter

/**
 * Remembering each layer block keyed on the state keeps the same block across recompositions until
 * a different state object is passed.
 */
@Composable
internal fun TabIconContent(
    item: Screen,
    isNarrowPhone: Boolean,
    iconScale: State<Float>,
) {
    // Copied into a local so the null check smart-casts it for the painter call.
    val iconRes = item.iconRes
    if (iconRes != null) {
        // Drawable icons keep their own colors and are drawn slightly larger.
        Icon(
            painter = hejiPainter(iconRes),
            contentDescription = stringResource(item.titleRes),
            modifier = Modifier
                .size(if (isNarrowPhone) 24.dp else 27.dp)
                .graphicsLayer(remember(iconScale) { IconScaleGraphicsLayer(iconScale) }),
            tint = Color.Unspecified,
        )
    } else {
        // Vector icons take the default tint and are 22dp on narrow phones, 24dp otherwise.
        Icon(
            imageVector = item.icon,
            contentDescription = stringResource(item.titleRes),
            modifier = Modifier
                .size(if (isNarrowPhone) 22.dp else 24.dp)
                .graphicsLayer(remember(iconScale) { IconScaleGraphicsLayerFallback(iconScale) }),
        )
    }
}
