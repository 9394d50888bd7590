package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.CustomerRepository

// Replaces the selected customer with the repository's copy, or null when it has no id or is not found.
class LoadSelectedCustomer(
    private val selectedCustomerState: MutableState<Customer?>
) : () -> Unit {
    override fun invoke() {
        val customer = selectedCustomerState.value
        // The write below happens even when this lookup yields null, so an unknown customer is
        // dropped from the selection.
        val fullCustomer = customer?.id?.let { CustomerRepository.getCustomerById(it) }
        selectedCustomerState.value = fullCustomer
    }
}
