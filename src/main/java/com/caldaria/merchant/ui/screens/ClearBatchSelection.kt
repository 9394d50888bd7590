/*
 * Leaves multi-select mode and empties the shared selection set, so no batch stays selected after
 * exit.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearBatchSelection(private val isBatchMultiSelect: MutableState<Boolean>, private val selectedBatchIds: MutableState<Set<String>>) : Function0<Unit> {
    override fun invoke() {
        isBatchMultiSelect.value = false
        selectedBatchIds.value = emptySet()
    }
}
