package com.caldaria.merchant.ui.components

/**
 * Forwards the create-customer button tap to the caller.
 */
private class CreateCustomerAction(
    private val onCreateCustomer: () -> Unit
) : () -> Unit {
    /**
     * Only calls the caller's callback; nothing here closes the list.
     */
    override fun invoke() {
        onCreateCustomer()
    }
}
