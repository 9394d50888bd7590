/*
 * Turns a key function over any item into an index lookup over stock records.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.StockRecord

internal class StockItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<StockRecord>
) : (Int) -> Any {
    /**
     * An index outside items throws; the key function sees the whole record.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
