/*
 * Callback that only shows a short toast built from editBatchMsg, a space, a hash sign and the
 * batch number; for example, "X" and batchNumber 12 give "X #12".
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.data.model.DeliveryBatch

private class DeliveryBatchCardEditToast(
    private val context: Context,
    private val editBatchMsg: String,
    private val batch: DeliveryBatch,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "$editBatchMsg #${batch.batchNumber}", Toast.LENGTH_SHORT).show()
    }
}
