/*
 * Sends one stock adjustment to the server and applies the outcome to local repositories and
 * Compose state. The request carries the expected product and warehouse stock, and the submitting
 * flag is cleared as soon as it returns. On success it merges the returned product and record,
 * logs the change, pulls all data, refreshes warehouses, remembers the supplier, issues a new
 * operation id and calls onConfirm. A message containing "库存不足" raises the negative-stock
 * confirmation flag instead, and any other failure shows the message in a long toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductOperationLogStore
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.WarehouseStock
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.SupplierPreferenceRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import java.util.UUID

/**
 * Receives values already validated and converted by StockOperationConfirmAction. Its MutableState
 * fields are read when the request is built and written back after the request returns.
 */
internal class StockOperationSubmitCoroutine(
    private val product: Product,
    private val isInbound: Boolean,
    private val qty: Int,
    private val warehouseId: String,
    private val selectedWarehouseStock: WarehouseStock?,
    private val currentOperator: String,
    private val fullNote: String,
    private val actualUnitCost: Double,
    private val batchNumber: String?,
    private val purchaseBatchId: String?,
    private val calculatedExpiryDate: Long?,
    private val savedImages: List<String>,
    private val context: Context,
    private val onConfirm: () -> Unit,
    private val operationIdState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val purchaseDateMillisState: MutableState<Long>,
    private val supplierNameState: MutableState<String>,
    private val supplierPhoneState: MutableState<String>,
    private val productionDateOrLotState: MutableState<String>,
    private val isSubmittingState: MutableState<Boolean>,
    private val confirmNegativeStockState: MutableState<Boolean>,
    private val confirmNegative: Boolean = false,
) {
    suspend operator fun invoke() {
        // confirmNegative is true only when the user has confirmed an outbound below zero. A stock
        // shortage comes back as a message and is handled below. totalAmount example: 2.5 × 4 =
        // 10.0.
        val result = ApiSyncService.adjustStockAtomically(
            operationId = operationIdState.value,
            productId = product.id,
            operationType = if (isInbound) StockOperationType.INCREMENT else StockOperationType.DECREMENT,
            quantity = qty,
            expectedStock = product.stock,
            warehouseId = warehouseId,
            expectedWarehouseStock = selectedWarehouseStock?.stock ?: 0,
            confirmNegativeWarehouseStock = confirmNegative,
            operatedBy = currentOperator,
            reason = reasonState.value,
            note = fullNote.takeIf { it.isNotBlank() },
            unitPrice = actualUnitCost,
            totalAmount = actualUnitCost * qty,
            batchNumber = batchNumber,
            purchaseBatchId = purchaseBatchId,
            purchaseDate = purchaseDateMillisState.value.takeIf { isInbound },
            expiryDate = calculatedExpiryDate.takeIf { isInbound },
            voucherImages = savedImages,
            supplierName = supplierNameState.value.takeIf { it.isNotBlank() },
            supplierPhone = supplierPhoneState.value.takeIf { it.isNotBlank() },
            productionDateOrLot = productionDateOrLotState.value.takeIf { it.isNotBlank() },
        )
        // Cleared before the result is inspected, so every returned outcome, success or failure,
        // re-enables the form.
        isSubmittingState.value = false
        if (result.success) {
            // The returned product and record are optional, and each is merged only when present;
            // the log entry is written on every success.
            result.product?.let { ProductRepository.updateProductFromSync(it) }
            result.record?.let { StockRepository.mergeRecords(listOf(it)) }
            ProductOperationLogStore.appendStockChange(
                productId = product.id,
                productName = product.managementDisplayName(),
                inbound = isInbound,
                quantity = qty,
                unit = product.unit,
            )
            ApiSyncService.pullAllData()
            WarehouseRepository.refresh()
            // Passes the raw supplier field, which may be blank, whereas the request above sent
            // null in that case.
            SupplierPreferenceRepository.rememberSupplier(supplierNameState.value)
            // A new id is issued only here, so a retry after a failure or after the negative-stock
            // prompt sends the same operationId again.
            operationIdState.value = UUID.randomUUID().toString()
            onConfirm()
            return
        }

        // Insufficient stock: ask the user to confirm going negative instead of showing an error
        if (result.message.contains("库存不足")) {
            // Only opens the confirmation and keeps the form values. A later action built with
            // confirmNegative true carries the user's consent in confirmNegativeWarehouseStock.
            confirmNegativeStockState.value = true
            return
        }

        // Any other failure leaves every state except the submitting flag unchanged.
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    }
}
