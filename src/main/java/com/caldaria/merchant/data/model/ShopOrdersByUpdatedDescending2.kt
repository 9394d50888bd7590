/*
 * Sorts orders newest first by updatedAt, falling back to createdAt when updatedAt is null.
 */
package com.caldaria.merchant.data.model

public class ShopOrdersByUpdatedDescending2<T> : Comparator<T> {
  public override fun compare(a: T, b: T): Int =
    compareValues((b as Order).let { it.updatedAt ?: it.createdAt }, (a as Order).let { it.updatedAt ?: it.createdAt })
}
