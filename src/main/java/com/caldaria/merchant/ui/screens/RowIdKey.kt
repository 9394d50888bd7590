/*
 * Uses the row's rowId as its key and ignores the index, so the key stays with the row when it
 * moves.
 */
package com.caldaria.merchant.ui.screens

private object RowIdKey : (Int, CustomerImportRow) -> Any {
    override fun invoke(index: Int, item: CustomerImportRow): Any = item.rowId
}
