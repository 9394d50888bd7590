/*
 * Keeps a shared in-memory list of delivery vehicles in a StateFlow for observers to collect. The
 * list stays empty until the first successful load. Every call wraps its API request in
 * runCatching, so failures come back as a failed Result rather than thrown. Create, update and
 * delete reload the whole list through refresh, while setDefault stores the list the API returns.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.api.DeliveryVehicleApiService
import com.caldaria.merchant.data.model.DeliveryVehicle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 物流车辆仓库，维护车辆列表，变更后刷新 StateFlow。
 */
object DeliveryVehicleRepository {

    private val _vehicles = MutableStateFlow<List<DeliveryVehicle>>(emptyList())
    val vehicles: StateFlow<List<DeliveryVehicle>> = _vehicles.asStateFlow()

    /**
     * If the request fails, the cached list is left unchanged.
     */
    suspend fun refresh(): Result<Unit> = runCatching {
        _vehicles.value = DeliveryVehicleApiService.list().getOrThrow()
    }

    suspend fun create(
        plate: String,
        name: String,
        driver: String,
        phone: String,
        remark: String,
    ): Result<Unit> = runCatching {
        DeliveryVehicleApiService.create(plate, name, driver, phone, remark).getOrThrow()
        // The Result fails if this reload fails, even though the create call already succeeded.
        refresh().getOrThrow()
    }

    suspend fun update(vehicle: DeliveryVehicle): Result<Unit> = runCatching {
        DeliveryVehicleApiService.update(vehicle).getOrThrow()
        refresh().getOrThrow()
    }

    // 接口直接返回更新后的车辆列表
    suspend fun setDefault(id: String): Result<Unit> = runCatching {
        _vehicles.value = DeliveryVehicleApiService.setDefault(id).getOrThrow()
    }

    suspend fun delete(id: String): Result<Unit> = runCatching {
        DeliveryVehicleApiService.delete(id).getOrThrow()
        refresh().getOrThrow()
    }

    /**
     * Reads only the cached list and does no network call. Returns null before the first load or
     * when no vehicle is both default and enabled.
     */
    fun defaultVehicle(): DeliveryVehicle? =
        _vehicles.value.firstOrNull { it.isDefault && it.enabled }
}
