/*
 * Marks the tapped category as selected by writing its id into the shared selected-category state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class CategoryRowAction(
    private val category: FeedbackCategory,
    private val selectedCategoryState: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Writing MutableState.value causes composables that read the selection to recompose with
        // the new id.
        selectedCategoryState.value = category.id
    }
}
