/*
 * Also suspends on WarehouseRepository.refresh, so it needs a coroutine to run.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.repository.WarehouseRepository

suspend fun refreshWarehouseSecond() {
    WarehouseRepository.refresh()
}
