/*
 * Adapts an (index, warehouse) key function into the index-only key lambda lazy lists expect.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Warehouse

internal class WarehouseItemKey(
    private val key: (index: Int, Warehouse) -> Any,
    private val items: List<Warehouse>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
