/*
 * Orders customers newest first by passing b before a to compareValues on updatedAt.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.Customer

private class CustomerUpdatedAtDescComparator<T>() : Comparator<Customer> {
    override fun compare(a: Customer, b: Customer): Int = compareValues(b.updatedAt, a.updatedAt)
}
