package com.caldaria.merchant.ui.screens

// Receipt lines carry no content type.
private object ReceiptLineNoType : (Any?) -> Any? {
    /**
     * Null for every value, so all lines count as one type.
     */
    override fun invoke(value: Any?): Any? = null
}
