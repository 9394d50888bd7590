/*
 * Deletes one return record from an order when invoked. It syncs the copied order, then closes the
 * delete dialog, clears the selection, bumps the refresh counter and shows a toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.ReturnRecord
import kotlinx.coroutines.CoroutineScope

private class DeleteReturnAction(
    private val currentOrder: Order,
    private val context: Context,
    private val recordToDelete: MutableState<ReturnRecord?>,
    private val scope: CoroutineScope,
    private val showDeleteDialog: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        val updatedReturns = currentOrder.returnRecords.filterNot {
            it.id == recordToDelete.value!!.id
        }
        val updatedOrder = currentOrder.copy(returnRecords = updatedReturns)
        updateOrderAndSync(context, scope, updatedOrder, "删除退货")
        showDeleteDialog.value = false
        // This is cleared only after the filter above has read it, because clearing it earlier
        // would make the !! throw.
        recordToDelete.value = null
        // A new value lets readers of this counter react to the change.
        refreshTrigger.value += 1
        Toast.makeText(context, context.getString(R.string.order_return_deleted), Toast.LENGTH_SHORT).show()
    }
}
