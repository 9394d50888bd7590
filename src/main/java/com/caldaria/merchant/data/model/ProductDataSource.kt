/*
 * Holds one mutable in-memory list of sample products, shared through a singleton object.
 */
package com.caldaria.merchant.data.model

object ProductDataSource {
    /**
     * Mutable and global, so any caller's additions or removals are seen by every other reader.
     */
    val dummyProducts = mutableListOf(
        Product(
            id = "fertilizer_1",
            name = "",
            description = "氮磷钾含量均衡，适用于多种作物，促进生长",
            price = 198.0,
            unit = "",
            category = com.caldaria.merchant.data.model.ProductCategory.FERTILIZER,
            stock = 25,
        ),
    )
}
