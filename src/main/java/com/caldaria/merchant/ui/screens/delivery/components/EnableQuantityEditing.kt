package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.runtime.MutableState

/**
 * Starts quantity editing if a quantity callback is given
 */
internal fun EnableQuantityEditing(
    onQuantityChange: ((Int) -> Unit)?,
    isEditingQuantity: MutableState<Boolean>
) {
    // Editing is only possible when the quantity can be changed
    if (onQuantityChange != null) {
        // A null callback leaves the state as it was; this never sets it false.
        isEditingQuantity.value = true
    }
}
