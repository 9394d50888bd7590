/*
 * Wraps the given label string in a composable lambda that renders plain Text.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun QuantityFieldLabel(
    inputLabel: String,
): @Composable () -> Unit = {
    Text(text = inputLabel)
}
