package com.caldaria.merchant.ui.screens

// 把 items() 入参 `key: (T) -> Any` 适配成按下标取值的 `(Int) -> Any`：
// 先取出 items[i] 再调用 key。
internal class ItemsKeyAdapter<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be valid for items, otherwise List.get throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(i: Int): Any = key(items[i])
}
