/*
 * Suspends until WarehouseRepository finishes refreshing, so it must run inside a coroutine.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.repository.WarehouseRepository

suspend fun refreshWarehouse() {
    WarehouseRepository.refresh()
}
