/*
 * Shows a 28dp icon for a seed subcategory given as a string. The drawable is resolved by
 * seedSubcategoryIconRes and painted through hejiPainter.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.ui.components.hejiPainter

internal class SeedSubcategoryIcon(
    private val seedSubcategory: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An unspecified tint leaves the drawable's own colors intact, as the pesticide field's
        // leading icon does.
        Icon(
            painter = hejiPainter(seedSubcategoryIconRes(seedSubcategory)),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.Unspecified
        )
    }
}
