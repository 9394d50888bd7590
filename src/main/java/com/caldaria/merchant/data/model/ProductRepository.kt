/*
 * Every call is passed unchanged to the repository object of the same name. This object holds no
 * state, so its products, observers and results are all the delegate's, and callers using either
 * name see the same data.
 */
package com.caldaria.merchant.data.model

/**
 * 保留旧包名，统一转发到 data.repository.ProductRepository。
 */
object ProductRepository {

    fun addProduct(product: Product) {
        com.caldaria.merchant.data.repository.ProductRepository.addProduct(product)
    }

    fun updateProduct(product: Product): Boolean {
        return com.caldaria.merchant.data.repository.ProductRepository.updateProduct(product)
    }

    fun deleteProduct(id: String): Boolean {
        return com.caldaria.merchant.data.repository.ProductRepository.deleteProduct(id)
    }

    fun getProduct(id: String): Product? {
        return com.caldaria.merchant.data.repository.ProductRepository.getProduct(id)
    }

    /**
     * Forwards to a different delegate method than getProduct; whether the two differ depends on
     * the delegate.
     */
    fun getProductById(id: String): Product? {
        return com.caldaria.merchant.data.repository.ProductRepository.getProductById(id)
    }

    fun getAllProducts(): List<Product> {
        return com.caldaria.merchant.data.repository.ProductRepository.getAllProducts()
    }

    /**
     * Parameter order here differs from the delegate's, with description second, and the named
     * call keeps each value matched. The four optional fields default to null.
     */
    fun createProduct(
        name: String,
        description: String,
        price: Double,
        unit: String,
        category: ProductCategory,
        stock: Double,
        costPrice: Double? = null,
        imageUri: String? = null,
        specification: String? = null,
        weight: Double? = null
    ): Product {
        // Arguments pass by name.
        return com.caldaria.merchant.data.repository.ProductRepository.createProduct(
            name = name,
            price = price,
            unit = unit,
            category = category,
            stock = stock,
            description = description,
            specification = specification,
            weight = weight,
            imageUri = imageUri,
            costPrice = costPrice
        )
    }

    /**
     * Registration lives in the delegate, so observers added through either object are notified
     * alike.
     */
    fun addObserver(observer: () -> Unit) {
        com.caldaria.merchant.data.repository.ProductRepository.addObserver(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        com.caldaria.merchant.data.repository.ProductRepository.removeObserver(observer)
    }

    fun debugPrintAllProducts() {
        com.caldaria.merchant.data.repository.ProductRepository.debugPrintAllProducts()
    }
}
