/*
 * Reads the row at the index, so an out-of-range index throws, then returns null for every row.
 */
package com.caldaria.merchant.ui.screens

private class IndexedItemContentType(
    private val items: List<CustomerImportRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
