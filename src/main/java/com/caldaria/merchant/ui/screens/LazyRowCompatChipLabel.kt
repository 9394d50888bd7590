/*
 * Shows a chip's text at a fixed 13 sp, so every chip label in the row is drawn the same size.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Label of a [LazyRowCompat] chip.
 */
internal class LazyRowCompatChipLabel(
    private val item: String
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {

            Text(
                text = item,
                fontSize = 13.sp
            )
        
    }
}
