/*
 * Draws a product's specification string as a compact, single-line label in small, medium-weight
 * text with a fixed colour. The padding is small on each side, so the label stays tight around the
 * words.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CreateOrderDialogProductSpecification(private val specification: String) {
    @Composable
    fun Content() {
        Text(
            text = specification,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = Color(0xFF557067),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
