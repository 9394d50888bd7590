/*
 * Turns an index into a content type through contentType applied to items[index].
 */
package com.caldaria.merchant.ui.screens

internal class StockReportItemsContentType7(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
