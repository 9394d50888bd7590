/*
 * Acts as a no-argument callback that clears the shared selected-customer state when invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer

class ClearSelectedCustomer(
    private val selectedCustomerState: MutableState<Customer?>
) : () -> Unit {
    override fun invoke() {
        // Writing null through the MutableState makes Compose readers of this state recompose.
        selectedCustomerState.value = null
    }
}
