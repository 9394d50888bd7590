/*
 * Leaves selection mode and replaces the selected customer IDs with an empty set.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal fun exitSelectionMode(
    selectionMode: MutableState<Boolean>,
    selectedCustomerIds: MutableState<Set<String>>
) {
    selectionMode.value = false
    selectedCustomerIds.value = emptySet()
}
