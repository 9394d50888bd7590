package com.caldaria.merchant.ui.screens

/**
 * Out-of-range indexes throw; every valid item yields null.
 */
class ItemsIndexedTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any?{
    // Reads the item but always reports no content type.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
