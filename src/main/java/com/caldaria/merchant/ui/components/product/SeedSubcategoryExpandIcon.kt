/*
 * Draws the dropdown's trailing arrow. It points up while the menu is expanded and down while it
 * is collapsed.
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
 * The flag is fixed when the object is built. A changed state needs a new instance, which the
 * pesticide field creates on every recomposition.
 */
internal class SeedSubcategoryExpandIcon(private val seedSubcategoryExpanded: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint matches the text field's focused border color.
        Icon(
            imageVector = if (seedSubcategoryExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF4E7A43)
        )
    }
}
