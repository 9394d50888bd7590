/*
 * Records the tapped category as the selected one by writing its id into the shared string state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class CategoryChipAction(
    private val category: FeedbackCategory,
    private val selectedCategoryState: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Only the id is stored, so any readers compare against category.id rather than the
        // object.
        selectedCategoryState.value = category.id
    }
}
