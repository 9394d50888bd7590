/*
 * Binds one restock record to the delete callback, giving a plain no-argument click handler.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.RestockRecord

/** 点击删除某条补货记录时，以该记录调用 onRestockDeleteClick。 */
internal class RestockDeleteClickAction(
    private val onRestockDeleteClick: (RestockRecord) -> Unit,
    private val record: RestockRecord
) : () -> Unit {
    override fun invoke() {
        onRestockDeleteClick(record)
    }
}
