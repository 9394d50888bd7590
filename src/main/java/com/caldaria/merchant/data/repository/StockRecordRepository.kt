/*
 * Serves stock in and out flow records by passing every read and every added record straight to
 * StockRepository, with no filtering or state of its own.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.StockRecord

/**
 * 进货记录 Repository
 * 管理进货/出货流水记录
 */
object StockRecordRepository {

    fun getAllStockRecords(): List<StockRecord> = StockRepository.getAllRecords()

    fun getStockRecordsByProductId(productId: String): List<StockRecord> =
        StockRepository.getRecordsByProductId(productId)

    fun addStockRecord(record: StockRecord) {
        StockRepository.addRecordOnly(record)
    }
}
