/*
 * Keeps an in-memory cache of warehouses and per-warehouse stock, published as read-only
 * StateFlows, in step with the warehouse service. Most writes send the change to
 * WarehouseApiService, then call refresh, so the flows show what the server returns rather than
 * local edits. setDefault and reorder instead take the warehouse list the service sends back.
 * Stock rows go through displayStocks, which adds reserved-order stock from ProductRepository. The
 * callback wrappers run the same suspend calls and pass their Result to onResult.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.api.WarehouseApiService
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.model.WarehouseStock
import com.caldaria.merchant.data.model.WarehouseTransferItem
import com.caldaria.merchant.data.model.includeUnassignedWarehouseReservations
import com.caldaria.merchant.data.model.reservedOrderStock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Session cache of warehouses and stocks loaded from the warehouse service; it does not mutate stock by itself. */
object WarehouseRepository {
    private val _warehouses = MutableStateFlow<List<Warehouse>>(emptyList())
    private val _stocks = MutableStateFlow<List<WarehouseStock>>(emptyList())
    val warehouses: StateFlow<List<Warehouse>> = _warehouses.asStateFlow()
    val stocks: StateFlow<List<WarehouseStock>> = _stocks.asStateFlow()
    /**
     * Written only by refresh and read by getBackupSnapshotJson. It stays null until a refresh
     * first gets through the export step.
     */
    @Volatile private var backupSnapshotJson: String? = null

    /**
     * Builds a map from product id to reservedOrderStock over every cached product and passes it,
     * with both lists, to includeUnassignedWarehouseReservations. If two products share an id,
     * associate keeps the last one.
     */
    private fun displayStocks(warehouses: List<Warehouse>, stocks: List<WarehouseStock>) =
        includeUnassignedWarehouseReservations(
            warehouses,
            stocks,
            ProductRepository.getAllProducts().associate { it.id to it.reservedOrderStock }
        )

    /**
     * Both lists are fetched before either flow is assigned, so a failed stock load leaves both
     * flows unchanged. The export runs after the assignments, so if it fails the flows are already
     * updated but the call still returns a failure.
     */
    suspend fun refresh(): Result<Unit> = runCatching {
        val loadedWarehouses = WarehouseApiService.listWarehouses().getOrThrow()
        val loadedStocks = WarehouseApiService.listStocks().getOrThrow()
        _warehouses.value = loadedWarehouses
        _stocks.value = displayStocks(loadedWarehouses, loadedStocks)
        backupSnapshotJson = WarehouseApiService.exportBackup().getOrThrow()
    }

    /**
     * If the restore succeeds but the reload fails, the call returns a failure even though the
     * server has already applied the snapshot.
     */
    suspend fun restoreBackup(snapshot: String): Result<Unit> = runCatching {
        WarehouseApiService.restoreBackup(snapshot).getOrThrow()
        refresh().getOrThrow()
    }

    suspend fun create(name: String, address: String, remark: String): Result<Unit> = runCatching {
        WarehouseApiService.create(name, address, remark).getOrThrow()
        refresh().getOrThrow()
    }

    suspend fun update(warehouse: Warehouse): Result<Unit> = runCatching {
        WarehouseApiService.update(warehouse).getOrThrow()
        refresh().getOrThrow()
    }

    suspend fun setDefault(id: String): Result<Unit> = runCatching {
        // Only stocks are reloaded here, not through refresh, so the backup snapshot keeps its
        // earlier value.
        _warehouses.value = WarehouseApiService.setDefault(id).getOrThrow()
        _stocks.value = displayStocks(_warehouses.value, WarehouseApiService.listStocks().getOrThrow())
    }

    suspend fun reorder(ids: List<String>): Result<Unit> = runCatching {
        // Only the warehouse order changes, so the stock flow and the snapshot are left as they
        // are.
        _warehouses.value = WarehouseApiService.reorder(ids).getOrThrow()
    }

    suspend fun disable(id: String): Result<Unit> = runCatching {
        WarehouseApiService.disable(id).getOrThrow()
        refresh().getOrThrow()
    }

    suspend fun delete(id: String): Result<Unit> = runCatching {
        WarehouseApiService.delete(id).getOrThrow()
        refresh().getOrThrow()
    }

    suspend fun transfer(operationId: String, fromWarehouseId: String, toWarehouseId: String, items: List<WarehouseTransferItem>, reason: String, note: String, confirmNegativeStock: Boolean = false): Result<Unit> =
        runCatching {
            WarehouseApiService.transfer(operationId, fromWarehouseId, toWarehouseId, items, reason, note, confirmNegativeStock).getOrThrow()
            refresh().getOrThrow()
        }

    // Creates (null id) or edits a warehouse, then makes it the default when asked.
    suspend fun updateWarehouse(
        warehouseId: String?,
        name: String,
        address: String?,
        remark: String?,
        enabled: Boolean,
        isDefault: Boolean = false,
        onResult: (Result<Unit>) -> Unit
    ) {
        // Both values are read before the write. knownIds is the id set before a create, so the
        // new warehouse can be found afterwards as the one id not in it. For example, if the set
        // is {A, B} and the list becomes {A, B, C}, targetId is C.
        val current = warehouseId?.let { id -> _warehouses.value.firstOrNull { it.id == id } }
        val knownIds = _warehouses.value.map { it.id }.toSet()
        val result = when {
            warehouseId == null -> create(name, address.orEmpty(), remark.orEmpty())
            current == null -> Result.failure(IllegalStateException("仓库不存在"))
            else -> update(current.copy(name = name, address = address, remark = remark, enabled = enabled, isDefault = isDefault && enabled))
        }.mapCatching {
            val targetId = warehouseId ?: _warehouses.value.firstOrNull { it.id !in knownIds }?.id
            // A new warehouse has a null current, so it always goes on to setDefault when
            // isDefault is asked for. An edited warehouse that is already the default skips the
            // call.
            if (targetId != null && isDefault && current?.isDefault != true) setDefault(targetId).getOrThrow()
        }
        onResult(result)
    }

    suspend fun updateWarehouseOrder(warehouses: List<Warehouse>, onResult: (Result<Unit>) -> Unit) {
        onResult(reorder(warehouses.map { it.id }))
    }

    suspend fun deleteWarehouse(id: String, onResult: (Result<Unit>) -> Unit) {
        onResult(delete(id))
    }

    // Stock in (delta > 0) or out (delta < 0) of one warehouse; throws when the server refuses.
    suspend fun adjustStockBlocking(
        warehouseId: String,
        productId: String,
        delta: Int,
        reasonTag: String,
        note: String,
        operator: String,
        operationId: String,
        supplierName: String? = null,
        supplierPhone: String? = null,
        unitCost: Double? = null,
        productionDateOrLot: String? = null,
        purchaseDateMillis: Long? = null,
        expiryDateMillis: Long? = null,
        voucherImages: List<android.net.Uri> = emptyList()
    ) {
        // Throws before any network call if the product is not in ProductRepository.
        val product = ProductRepository.getProductById(productId) ?: throw IllegalStateException("商品不存在")
        // The direction is carried by the operation type. A delta of 0 is sent as INCREMENT with
        // quantity 0.
        val quantity = kotlin.math.abs(delta)
        // The cached product stock and the cached warehouse row stock are sent as the expected
        // values. The warehouse value is null when no row exists for that pair.
        val result = com.caldaria.merchant.data.api.ApiSyncService.adjustStockAtomically(
            operationId = operationId,
            productId = productId,
            operationType = if (delta >= 0) com.caldaria.merchant.data.model.StockOperationType.INCREMENT
                else com.caldaria.merchant.data.model.StockOperationType.DECREMENT,
            quantity = quantity,
            expectedStock = product.stock,
            warehouseId = warehouseId,
            expectedWarehouseStock = _stocks.value.firstOrNull { it.warehouseId == warehouseId && it.productId == productId }?.stock,
            // The dialogs ask before an outbound that would go below zero.
            confirmNegativeWarehouseStock = true,
            operatedBy = operator,
            reason = reasonTag,
            note = note.ifBlank { null },
            unitPrice = unitCost,
            totalAmount = unitCost?.let { it * quantity },
            purchaseDate = purchaseDateMillis,
            expiryDate = expiryDateMillis,
            voucherImages = voucherImages.map { it.toString() },
            supplierName = supplierName?.ifBlank { null },
            supplierPhone = supplierPhone?.ifBlank { null },
            productionDateOrLot = productionDateOrLot?.ifBlank { null }
        )
        if (!result.success) throw IllegalStateException(result.message)
        // The result of refresh is ignored, so a failed reload does not make an adjustment that
        // has already been applied throw.
        refresh()
    }

    suspend fun transferStock(
        productId: String,
        fromWarehouseId: String,
        toWarehouseId: String,
        quantity: Int,
        reason: String,
        note: String
    ): Boolean {
        val fromStock = _stocks.value.firstOrNull { it.warehouseId == fromWarehouseId && it.productId == productId }?.stock
        // Each call gets a new random operation id. Any error is reduced to false, so its message
        // is not passed on to the caller.
        return transfer(
            operationId = java.util.UUID.randomUUID().toString(),
            fromWarehouseId = fromWarehouseId,
            toWarehouseId = toWarehouseId,
            items = listOf(WarehouseTransferItem(productId, quantity, expectedFromStock = fromStock)),
            reason = reason,
            note = note
        ).isSuccess
    }

    fun getBackupSnapshotJson(): String? = backupSnapshotJson

    /**
     * Returns the first warehouse flagged as default, or null if none is flagged or nothing has
     * been loaded.
     */
    fun defaultWarehouse(): Warehouse? = _warehouses.value.firstOrNull { it.isDefault }
}
