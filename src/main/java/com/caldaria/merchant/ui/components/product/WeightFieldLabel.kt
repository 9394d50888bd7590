/*
 * Returns a composable lambda that shows the given label as plain Text.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun WeightFieldLabel(
    inputLabel: String,
): @Composable () -> Unit = {
    Text(text = inputLabel)
}
