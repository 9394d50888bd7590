/*
 * Returns a composable lambda that shows the unit string as plain, unstyled Text.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ProductUnitLabel(
    productUnit: String,
): @Composable () -> Unit = {
    Text(text = productUnit)
}
