/*
 * Emits one lazy-list row per selected product triple into a caller's LazyListScope. Each row
 * wraps a CartItemContent in a rounded, bordered Surface and hands it the product, its Double
 * quantity, the triple's Int third element, the row's list position and the remove and update
 * callbacks.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.theme.AppColors
import kotlin.Triple
import kotlin.Unit

internal class CartItemsBlock(
    private val selectedProducts: List<Triple<Product, Double, Int>>,
    private val colors: AppColors,
    private val onRemove: (Int) -> Unit,
    private val onUpdateQuantity: (Int, Int) -> Unit,
) {
    fun invoke(lazyListScope: LazyListScope) {
        // With key = null, row identity follows position in selectedProducts, so reordering or
        // removing entries reassigns saved row state by index.
        lazyListScope.items(
            count = selectedProducts.size,
            key = null,
            contentType = { null }
        ) { index ->
            val triple = selectedProducts[index]
            val product = triple.first
            val userQuantity = triple.second
            // The list position index and this third element both go to CartItemContent and can
            // differ, for example position 0 holding third value 3.
            val itemIndex = triple.third

            Surface(
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceBackground,
                border = BorderStroke(1.dp, colors.cardBorder)
            ) {
                CartItemContent(
                    onRemove = onRemove,
                    index = index,
                    product = product,
                    colors = colors,
                    userQuantity = userQuantity,
                    onUpdateQuantity = onUpdateQuantity,
                    itemIndex = itemIndex,
                ).invoke()
            }
        }
    }
}
