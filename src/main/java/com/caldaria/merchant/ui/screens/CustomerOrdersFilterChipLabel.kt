/*
 * Draws a filter chip's label as fixed 12sp text holding the string given at construction.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class CustomerOrdersFilterChipLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(label, fontSize = 12.sp)
    }
}
