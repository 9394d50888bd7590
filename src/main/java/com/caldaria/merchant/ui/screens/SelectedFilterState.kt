/*
 * Creates a new filter selection state that starts with the ALL filter chosen.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class SelectedFilterState : (() -> MutableState<DeliveryRecordFilter>) {
    override fun invoke() = mutableStateOf(DeliveryRecordFilter.ALL)
}
