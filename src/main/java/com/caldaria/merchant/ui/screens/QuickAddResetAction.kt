package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

// Prefills the quick-add name with the current search text and opens the quick-add form.
internal class QuickAddResetAction(
    private val searchQuery: MutableState<String>,
    private val newProductName: MutableState<String>,
    private val showQuickAdd: MutableState<Boolean>
) : () -> Unit {

    /**
     * The search text is copied once, so later typing in search does not change the prefilled
     * name.
     */
    override fun invoke() {
        newProductName.value = searchQuery.value
        showQuickAdd.value = true
    }
}
