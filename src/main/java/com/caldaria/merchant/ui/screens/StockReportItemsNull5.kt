package com.caldaria.merchant.ui.screens

/**
 * Ignores its argument and always returns null, whatever is passed in.
 */
internal object StockReportItemsNull5 : (Any?) -> Nothing? {
  public override operator fun invoke(index: Any?): Nothing? = null
}
