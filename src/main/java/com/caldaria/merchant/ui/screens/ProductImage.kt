/*
 * Loads a product's image asynchronously from the given model string and fills the parent with a
 * 4dp inset, scaling to fit without cropping; the product name serves as the accessibility
 * description.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.caldaria.merchant.data.model.OrderProductItem

@Composable
private fun ProductImage(
    item: OrderProductItem,
    imageModel: String,
) {
    AsyncImage(
        model = imageModel,
        contentDescription = item.productName,
        modifier = Modifier
            .fillMaxSize()
            .padding(4.dp),
        contentScale = ContentScale.Fit,
    )
}
