/*
 * Draws the login logo: a 120dp rounded square filled with a near-opaque white gradient and
 * outlined by a GoldAccent-to-TealLight gradient border, with the launcher drawable centered
 * inside.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

/** Logo badge shown inside the login screen's AnimatedVisibility. */
internal object LoginLogoBadge {
    /**
     * As an operator extension on AnimatedVisibilityScope, it can only be called where that scope
     * is the receiver, though the body never uses the scope.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Clip comes before background so the fill takes the 32dp rounded shape; the border gets
        // the same shape so its outline follows those corners.
        Box(
            modifier = Modifier.size(120.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.95f),
                            Color.White.copy(alpha = 0.85f)
                        )
                    )
                )
                .border(
                    width = 2.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(GoldAccent, TealLight)
                    ),
                    shape = RoundedCornerShape(32.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Color.Unspecified leaves the drawable's own colors untinted; at 80dp inside 120dp,
            // the centered icon has a 20dp margin on each side.
            Icon(
                painter = painterResource(id = R.drawable.ic_launcher_new),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = Color.Unspecified
            )
        }
    }
}
