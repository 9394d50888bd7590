/*
 * Maps a stock record to its id, for keying items by record.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.StockRecord

object StockRecordIdKey : (StockRecord) -> Any? {
    override fun invoke(it: StockRecord): Any? = it.id
}
