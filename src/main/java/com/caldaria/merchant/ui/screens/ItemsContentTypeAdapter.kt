package com.caldaria.merchant.ui.screens

// 同上，contentType: (T) -> Any? 到 (Int) -> Any? 的适配。
internal class ItemsContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items, otherwise List.get throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(i: Int): Any? = contentType(items[i])
}
