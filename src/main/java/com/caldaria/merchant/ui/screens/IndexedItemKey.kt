/*
 * Turns a key function of index and row into a key function of index alone by looking up the row
 * in the list.
 */
package com.caldaria.merchant.ui.screens

private class IndexedItemKey(
    private val key: (Int, CustomerImportRow) -> Any,
    private val items: List<CustomerImportRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
