/*
 * Key function for a lazy list of warehouses that keys each item by its id and ignores its
 * position.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Warehouse
import kotlin.jvm.internal.Lambda

private object WarehouseKeySelector : Lambda<Any?>(2), Function2<Int, Warehouse, Any?> {
    override fun invoke(index: Int, item: Warehouse): Any? {
        return item.id
    }
}
