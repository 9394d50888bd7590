/*
 * Wraps a click callback so that invoking it reports this one customer to onCustomerClick.
 */
package com.caldaria.merchant.ui.screens

private class CustomerClickAction(
    private val onCustomerClick: (CustomerStat) -> Unit,
    private val customer: CustomerStat
) : () -> Unit {
    override fun invoke() {
        onCustomerClick(customer)
    }
}
