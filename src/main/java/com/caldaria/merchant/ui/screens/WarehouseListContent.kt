/*
 * Builds the warehouse screen's lazy list body: one header item followed by one row per displayed
 * warehouse. The displayed list is read once per invocation. That same snapshot feeds the count,
 * the keys, the content types and each row, so they all agree. Each row gets a fresh
 * WarehouseItemContent that shares the screen's mutable states.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

internal class WarehouseListContent(
    private val colors: AppColors,
    private val stockOutOnOrder: MutableState<Boolean>,
    private val context: Context,
    private val displayWarehouses: MutableState<List<Warehouse>>,
    private val draggingId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val editing: MutableState<Warehouse?>,
    private val disabling: MutableState<Warehouse?>,
    private val deleting: MutableState<Warehouse?>,
    private val dragDistance: MutableState<Float>,
    private val scope: CoroutineScope,
    private val warehouses: State<List<Warehouse>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumnScope: LazyListScope) {
        lazyColumnScope.item {
            WarehouseListHeader(
                colors = colors,
                stockOutOnOrder = stockOutOnOrder,
                context = context
            )
        }

        // Snapshotting here rather than inside each row keeps every index valid even if the state
        // is replaced before the rows compose.
        val currentItems = displayWarehousesOf(displayWarehouses)
        lazyColumnScope.items(
            count = currentItems.size,
            key = WarehouseItemKey(WarehouseListKey, currentItems),
            contentType = WarehouseItemContentType(currentItems)
        ) { index ->
            WarehouseItemContent(
                items = currentItems,
                draggingId = draggingId,
                busy = busy,
                editing = editing,
                disabling = disabling,
                deleting = deleting,
                dragDistance = dragDistance,
                scope = scope,
                displayWarehouses = displayWarehouses,
                context = context,
                warehouses = warehouses
            ).invoke(this, index)
        }
    }
}
