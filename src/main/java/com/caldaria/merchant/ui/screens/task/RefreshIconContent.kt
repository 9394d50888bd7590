/*
 * Composable content that draws a 28 dp refresh icon rotated by the angle held in the given state;
 * the state is read inside invoke, so a change to the angle recomposes the icon.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal class RefreshIconContent(
    private val refreshRotation: State<Float>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Color.Unspecified leaves the painter's own colors untinted.
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_refresh),
            contentDescription = appString(R.string.auto_l10n_38108eaa1d32),
            modifier = Modifier
                .size(28.dp)
                .rotate(refreshRotation.value),
            tint = Color.Unspecified
        )
    }
}
