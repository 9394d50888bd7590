package com.caldaria.merchant.ui.components.product

// Every list entry shares the same (null) content type.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every entry can reuse any other entry's layout.
     */
    override fun invoke(value: Any?): Nothing? = null
}
