/*
 * Draws the printer icon, using the supplied output-actions text as its accessibility description.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

private class PrintIconContent(
    private val productOutputActions: String
) {
    @Composable
    operator fun invoke() {
        // Color.Unspecified turns off tinting so the drawable keeps its own colours, and the icon
        // has a fixed size of 29 dp.
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_print),
            contentDescription = productOutputActions,
            modifier = Modifier.size(29.dp),
            tint = Color.Unspecified
        )
    }
}
