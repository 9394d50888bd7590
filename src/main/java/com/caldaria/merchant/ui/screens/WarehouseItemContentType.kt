package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Warehouse

/**
 * Reading items[index] still throws when the index is out of range.
 */
internal class WarehouseItemContentType(private val items: List<Warehouse>) : (Int) -> Any? {
    // All rows share the same (unspecified) content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
