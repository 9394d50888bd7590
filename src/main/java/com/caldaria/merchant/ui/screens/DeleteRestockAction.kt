/*
 * Deletes one restock record from an order when invoked. It filters the record out and syncs the
 * copied order, then closes the confirmation dialog, clears the selection, bumps the refresh
 * counter and shows a toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.RestockRecord
import kotlinx.coroutines.CoroutineScope

private class DeleteRestockAction(
    private val currentOrder: Order,
    private val context: Context,
    private val recordToDeleteRestock: MutableState<RestockRecord?>,
    private val scope: CoroutineScope,
    private val showDeleteRestockDialog: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // recordToDeleteRestock must be non-null here. Every record with a matching id is dropped,
        // and if none match, the order is synced unchanged.
        val updatedRestocks = currentOrder.restockRecords.filterNot {
            it.id == recordToDeleteRestock.value!!.id
        }
        val updatedOrder = currentOrder.copy(restockRecords = updatedRestocks)
        updateOrderAndSync(context, scope, updatedOrder, "删除加购")
        showDeleteRestockDialog.value = false
        recordToDeleteRestock.value = null
        refreshTrigger.value += 1
        Toast.makeText(context, context.getString(R.string.order_restock_deleted), Toast.LENGTH_SHORT).show()
    }
}
