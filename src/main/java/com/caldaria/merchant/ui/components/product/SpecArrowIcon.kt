/*
 * Draws the arrow that shows whether the spec section is expanded, sized 18dp and tinted with the
 * color the caller passes.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 规格箭头图标
 */
@Composable
fun SpecArrowIcon(expandedSpec: Boolean, specColor: Color) {
    // The arrow points up when expanded and down when collapsed; contentDescription is null, so
    // accessibility services treat the icon as decorative.
    Icon(
        imageVector = if (expandedSpec) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = specColor
    )
}
