package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.RestockRecord

/** Appends a restock record; a completed order goes back to pending so the added goods get delivered. */
internal fun Order.withRestock(record: RestockRecord): Order = copy(
    status = if (status == OrderStatus.COMPLETED) OrderStatus.PENDING else status,
    restockRecords = restockRecords + record
)
