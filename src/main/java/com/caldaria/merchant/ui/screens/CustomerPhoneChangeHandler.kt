/*
 * Phone-field edit callback that stores the new text and clears the shared selected-customer
 * state, the same state the name and address handlers clear.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.caldaria.merchant.data.model.Customer

// Editing the field by hand drops the customer picked from the list.
internal class CustomerPhoneChangeHandler(
    customerPhoneState: MutableState<String>,
    selectedCustomerState: MutableState<Customer?>
) : (String) -> Unit {
    /**
     * Delegated to the caller's state, not a copy.
     */
    private var customerPhone by customerPhoneState
    private var selectedCustomer by selectedCustomerState

    override fun invoke(it: String) {
        customerPhone = it
        selectedCustomer = null
    }
}
