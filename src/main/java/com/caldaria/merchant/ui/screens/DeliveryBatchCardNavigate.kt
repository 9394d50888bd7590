/*
 * Callback that opens the order detail screen for the batch's orderId through the NavController.
 * Any exception from navigation is printed as a stack trace and shown in a short delivery_nav_fail
 * toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavController

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch

private class DeliveryBatchCardNavigate(
    private val navController: NavController?,
    private val batch: DeliveryBatch,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        try {
            // For orderId 42 the route is order_detail/42; if navController is null, the safe call
            // skips navigation without a toast.
            navController?.navigate("order_detail/${batch.orderId}")
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                context,
                context.getString(R.string.delivery_nav_fail, e.message ?: ""),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
