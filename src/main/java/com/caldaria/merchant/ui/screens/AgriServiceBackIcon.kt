/*
 * Draws the back drawable as an untinted 30 dp icon, called like a composable function through
 * invoke.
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

internal object AgriServiceBackIcon {
    @Composable
    operator fun invoke() {
        // This icon has a content description, so accessibility services announce it.
        Icon(hejiPainter(R.drawable.heji_utility_back), "返回", Modifier.size(30.dp), tint = Color.Unspecified)
    }
}
