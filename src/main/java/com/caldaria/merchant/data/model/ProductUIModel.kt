/*
 * Converts a full Product into a flat UI record, copying each field directly except category,
 * which is reduced to its displayName string so the UI needs no category type.
 */
package com.caldaria.merchant.data.model

/**
 * 供UI层使用的商品模型
 * 从 Product（完整版）转换
 */
data class ProductUIModel(
    val id: String,
    val name: String,
    val price: Double,
    val stock: Int,
    val unit: String,
    val category: String,
    val description: String = ""
) {
    companion object {
        fun fromProduct(product: Product): ProductUIModel {
            return ProductUIModel(
                id = product.id,
                name = product.name,
                price = product.price,
                stock = product.stock,
                unit = product.unit,
                category = product.category.displayName,
                description = product.description
            )
        }
    }
}
