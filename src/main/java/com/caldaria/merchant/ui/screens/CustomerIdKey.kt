/*
 * Maps a customer to its id, for use as a (Customer) -> String key.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Customer

internal object CustomerIdKey : Function1<Customer, String> {
    override fun invoke(customer: Customer): String {
        return customer.id
    }
}
