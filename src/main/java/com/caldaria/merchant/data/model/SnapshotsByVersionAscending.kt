/*
 * Sorts order snapshots by version, lowest first, comparing a before b.
 */
package com.caldaria.merchant.data.model

internal class SnapshotsByVersionAscending<T> : Comparator<T> {
  public override fun compare(a: T, b: T): Int =
    compareValues((a as OrderSnapshot).version, (b as OrderSnapshot).version)
}
