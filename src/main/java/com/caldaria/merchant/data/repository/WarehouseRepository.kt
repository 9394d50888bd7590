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
    @Volatile var backupSnapshotJson: String? = null
        private set

    /**
     * Reserved quantities come from ProductRepository.allProducts as it is at call time, keyed by
     * product id.
     */
    private fun displayStocks(warehouses: List<Warehouse>, stocks: List<WarehouseStock>) =
        includeUnassignedWarehouseReservations(
            warehouses,
            stocks,
            ProductRepository.allProducts.associate { it.id to it.reservedOrderStock }
        )

    suspend fun refresh(): Result<Unit> = runCatching {
        val loadedWarehouses = WarehouseApiService.listWarehouses().getOrThrow()
        val loadedStocks = WarehouseApiService.listStocks().getOrThrow()
        // Both lists are fetched before either flow is written, so a failed listing leaves
        // warehouses and stocks unchanged.
        _warehouses.value = loadedWarehouses
        _stocks.value = displayStocks(loadedWarehouses, loadedStocks)
        // The export runs after both flows are set, so if it fails the new lists stay visible, the
        // previous snapshot is kept and the Result is a failure.
        backupSnapshotJson = WarehouseApiService.exportBackup().getOrThrow()
    }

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
        _warehouses.value = WarehouseApiService.setDefault(id).getOrThrow()
        // Stocks are rebuilt against the new warehouse list; if listStocks fails, the new default
        // is already published while stocks keep their old values.
        _stocks.value = displayStocks(_warehouses.value, WarehouseApiService.listStocks().getOrThrow())
    }

    suspend fun reorder(ids: List<String>): Result<Unit> = runCatching {
        // Stocks are left as they are.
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

    /**
     * Null when no warehouse is marked default; with several, the first in list order.
     */
    fun defaultWarehouse(): Warehouse? = _warehouses.value.firstOrNull { it.isDefault }
}
