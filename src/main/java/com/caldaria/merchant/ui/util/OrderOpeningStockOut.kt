/*
 * Completes an order's opening stock-out when the order belongs to the current shop and user. It
 * reloads the order and asks it for an opening stock-out batch, given the settings toggle and the
 * default warehouse. It saves that batch locally, syncs the order when an API is configured, then
 * marks the batch delivered. A long toast on the main thread reports success or failure, and the
 * freshest stored order is returned. Errors other than cancellation are logged rather than thrown.
 */
package com.caldaria.merchant.ui.util

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.openingStockOutBatch
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.ui.settings.OrderStockOutSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderOpeningStockOut {

    suspend fun completeIfEnabled(
        context: Context,
        order: Order
    ): Order {
        // Orders from another shop or user are returned untouched, with no batch created and no
        // toast shown.
        if (order.shopId != MerchantApplication.getCurrentShopId() ||
            order.userId != MerchantApplication.getCurrentUserId()
        ) {
            return order
        }

        // Prefers the stored copy so the batch is built from current data, falling back to the
        // passed order when none is stored.
        val currentOrder = OrderRepository.getOrderById(order.id) ?: order
        val batch = currentOrder.openingStockOutBatch(
            OrderStockOutSettings.isEnabled(context),
            WarehouseRepository.defaultWarehouse()
        )?.let { generatedBatch ->
            val remarks = generatedBatch.remarks.ifBlank {
                context.getString(R.string.inventory_order_stock_out)
            }
            generatedBatch.copy(remarks = remarks)
        } ?: return currentOrder

        // Batches already delivered or cancelled are not stocked out again, and no toast is shown.
        if (batch.deliveryStatus == DeliveryStatus.DELIVERED ||
            batch.deliveryStatus == DeliveryStatus.CANCELLED
        ) {
            return currentOrder
        }

        var success = false
        try {
            // Saved without its own cloud sync because the order sync below carries the batch,
            // which is why the order is reloaded afterwards.
            DeliveryRepository.addDeliveryBatch(batch, syncToCloud = false)
            val orderToSync = OrderRepository.getOrderById(order.id)
                ?: order.copy(deliveryBatches = listOf(batch))
            // Without a configured API the batch is completed locally only.
            val synced = !ApiConfig.isConfigured() ||
                ApiSyncService.syncSingleOrder(orderToSync).success
            // If the sync fails, success stays false, the status update is skipped and the failure
            // toast appears.
            success = synced && DeliveryRepository.updateDeliveryStatusAuthoritatively(
                context = context,
                batchId = batch.id,
                status = DeliveryStatus.DELIVERED
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being logged as a
            // stock-out failure.
            throw cancellation
        } catch (exception: Exception) {
            Log.e("OrderOpeningStockOut", "Saved order requires stock-out retry", exception)
        }

        // Toasts must be shown on the main thread, hence the switch.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                context.getString(
                    if (success) R.string.inventory_order_stock_out_success
                    else R.string.inventory_order_stock_out_failed
                ),
                Toast.LENGTH_LONG
            ).show()
        }
        // Reloads once more so the caller sees the new batch and any status change.
        return OrderRepository.getOrderById(order.id) ?: order
    }
}
