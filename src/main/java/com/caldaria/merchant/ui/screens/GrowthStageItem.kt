/*
 * Binds a growth-stage dropdown to a string state: the dropdown shows the stored stage and each
 * selection overwrites it without checks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class GrowthStageItem(
    private val stage: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        GrowthStageDropdown(
            selectedStage = stage.value,
            onStageSelected = { stage.value = it }
        )
    }
}
