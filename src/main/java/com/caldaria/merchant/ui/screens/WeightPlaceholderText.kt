/*
 * Picks the weight field's placeholder from the selected category: TOOL gets its own placeholder
 * resource, every other category the generic optional label.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.utils.appString

@Composable
internal fun WeightPlaceholderText(
    categoryState: MutableState<ProductCategory>
) {
    // Reading categoryState.value here updates the placeholder whenever the dropdown changes
    // category.
    val placeholder = if (categoryState.value == ProductCategory.TOOL) {
        stringResource(id = R.string.product_film_weight_placeholder)
    } else {
        appString(R.string.optional)
    }
    Text(text = placeholder)
}
