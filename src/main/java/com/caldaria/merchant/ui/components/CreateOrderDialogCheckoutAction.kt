/*
 * Opens the cart modal whenever this no-argument click action is invoked, by writing true into the
 * shared showCartModal state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

private class CreateOrderDialogCheckoutAction(
    private val showCartModal: MutableState<Boolean>,
    private val selectedProducts: MutableState<List<Triple<Product, Double, Int>>>,
    private val paidAmount: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Writing the state makes every composable that reads the flag recompose.
        showCartModal.value = true
        if (selectedProducts.value.isNotEmpty() && paidAmount.value == "0") {
            // Nothing further happens for a zero paid amount.
        }
    }
}
