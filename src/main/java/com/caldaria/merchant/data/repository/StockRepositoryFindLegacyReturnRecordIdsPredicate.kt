/*
 * Predicate that accepts a stock record as the counterpart of one return item. The record must not
 * already be in matchedIds, must have no related order, and must be an increment of the same
 * product, quantity and unit. Its reason and operator must be the two return tags.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord

class StockRepositoryFindLegacyReturnRecordIdsPredicate(
    private val matchedIds: Set<String>,
    private val productId: String,
    private val quantity: Int,
    private val returnItem: ReturnItem,
    private val returnRecord: ReturnRecord
) : (StockRecord) -> Boolean {
    override fun invoke(it: StockRecord): Boolean {
        // The window is 5 * 60 * 1000 = 300,000 ms either side of createdAt, so +299,000 ms
        // matches and +301,000 ms does not.
        return it.id !in matchedIds &&
            it.relatedOrderId.isNullOrBlank() &&
            it.operationType == StockOperationType.INCREMENT &&
            it.productId == productId &&
            it.quantity == quantity &&
            it.unit == returnItem.unit &&
            it.reason == "退货" &&
            it.operatedBy == "退货操作" &&
            kotlin.math.abs(it.timestamp.toEpochMilli() - returnRecord.createdAt) <= 5 * 60 * 1000L
    }
}
