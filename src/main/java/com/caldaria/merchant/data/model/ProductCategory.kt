/*
 * Top-level product categories, each holding a display label set at construction.
 */
package com.caldaria.merchant.data.model

/** 商品分类 */
enum class ProductCategory(val displayName: String) {
    FERTILIZER(""),
    PESTICIDE(""),
    SEED(""),
    TOOL(""),
    FEED(""),
    OTHER("")
}
