/*
 * Sorts products by updatedAt in descending order, because compareValues receives b before a.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.Product

private class MergedProductDescComparator1<T>() : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.updatedAt, a.updatedAt)
}
