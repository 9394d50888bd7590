/*
 * Renders a product category's display name as a Text, usable wherever a composable content lambda
 * is expected.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.data.model.ProductCategory

internal class CategoryLabel(
    private val category: ProductCategory
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                    Text(category.displayName)
    }

}
