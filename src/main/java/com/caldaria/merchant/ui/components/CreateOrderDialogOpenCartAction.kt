/*
 * Opens the cart modal by setting its shared visibility flag to true, and repeated calls leave it
 * true.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class CreateOrderDialogOpenCartAction(private val showCartModal: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showCartModal.value = true
    }
}
