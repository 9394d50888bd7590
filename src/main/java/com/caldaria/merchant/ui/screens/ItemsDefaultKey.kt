package com.caldaria.merchant.ui.screens

/**
 * items(list) 的默认 contentType 策略 — 永远返回 null。
 */
internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every entry shares the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
