/*
 * Binds a crop dropdown to one string state: the dropdown shows the stored crop, and each
 * selection overwrites it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CropItem(
    private val crop: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        CropDropdownField(
            selectedCrop = crop.value,
            onSelected = { crop.value = it }
        )
    }
}
