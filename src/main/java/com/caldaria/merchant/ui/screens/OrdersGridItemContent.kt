/*
 * Renders one grid cell: takes the order at the given index, derives its receipt sequence and
 * selection flag, and hands them with three new action callbacks to ModernOrderCard. The callbacks
 * share the mutable states held here, so one cell's click or long press changes what others read.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.utils.ReceiptSequenceInfo

class OrdersGridItemContent(
    private val items: List<Order>,
    private val receiptSequenceMap: Map<String, ReceiptSequenceInfo>,
    private val selectedOrders: MutableState<Set<String>>,
    private val navController: NavController?,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val context: Context,
    private val strMultiSelectEntered: String,
    private val selectedOrderForReceipt: MutableState<Order?>,
    private val showReceiptViewer: MutableState<Boolean>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid's count must match this list.
        val order = items[index]
        // Null when the map lacks this id.
        val receiptSeq = receiptSequenceMap[order.id]
        // Read in composition, so the cell recomposes when the selection changes.
        val isSelected = selectedOrders.value.contains(order.id)

        val onClick = OrderClickAction(order, navController, isMultiSelectMode, selectedOrders)
        val onLongClick =
            OrderLongClickAction(order, isMultiSelectMode, context, strMultiSelectEntered, selectedOrders)
        val onReceiptClick = OrderReceiptAction(order, selectedOrderForReceipt, showReceiptViewer)

        ModernOrderCard(
            order = order,
            receiptSequenceInfo = receiptSeq,
            isSelected = isSelected,
            onClick = onClick,
            onLongClick = onLongClick,
            onReceiptClick = onReceiptClick,
        )
    }
}
