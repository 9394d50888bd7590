/*
 * A singleton function that maps a category option to its key property.
 */
package com.caldaria.merchant.ui.screens

private object ProductPrintCategoryKey : (ProductPrintCategoryOption) -> Any? {
    override fun invoke(it: ProductPrintCategoryOption): Any? = it.key
}
