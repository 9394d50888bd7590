/*
 * Sets the shared editing flag to true, without the callback check EnableQuantityEditing makes.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.runtime.MutableState

/**
 * Starts quantity editing
 */
internal fun StartQuantityEditing(isEditingQuantity: MutableState<Boolean>) {
    isEditingQuantity.value = true
}
