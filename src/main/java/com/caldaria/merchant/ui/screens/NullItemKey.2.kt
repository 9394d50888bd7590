package com.caldaria.merchant.ui.screens

// Default per-item selector: yields no value for any item.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
