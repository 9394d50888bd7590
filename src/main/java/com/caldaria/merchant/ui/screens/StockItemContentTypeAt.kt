/*
 * Turns a content type function over any item into an index lookup over stock records.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.StockRecord

internal class StockItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<StockRecord>
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
