/*
 * Sorts orders newest first by createdAt, comparing b before a.
 */
package com.caldaria.merchant.data.model

public class CustomerOrdersByCreatedDescending2<T> : Comparator<T> {
  public override fun compare(a: T, b: T): Int = compareValues((b as Order).createdAt, (a as Order).createdAt)
}
