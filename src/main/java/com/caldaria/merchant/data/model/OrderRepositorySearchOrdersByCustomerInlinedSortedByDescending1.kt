package com.caldaria.merchant.data.model

/**
 * Comparator that puts orders with a later createdAt first by swapping the arguments to
 * compareValues.
 */
private class OrderRepositorySearchOrdersByCustomerInlinedSortedByDescending1<T> : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int = compareValues(b.createdAt, a.createdAt)
}
