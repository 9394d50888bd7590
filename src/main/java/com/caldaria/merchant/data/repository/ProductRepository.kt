/*
 * Keeps the merchant app's product catalog in one in-memory list shared by every method, and is
 * where screens read, create, edit and soft-delete products. A local write usually updates the
 * list, runs the registered observer callbacks, saves the whole list through SharedPrefsHelper
 * and, where requested, appends to ProductOperationLogStore and queues the product in
 * ApiSyncService. Visible reads filter by the current shop id from MerchantApplication and hide
 * soft-deleted entries, while the unfiltered and bulk methods act on every shop's entries. Cloud
 * data enters through the replace methods, loadToMemory and updateProductFromSync, and the last
 * two keep newer local stock or newer local edits from being overwritten.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.local.deletedProductIdEntity
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.ProductOperationLogStore
import com.caldaria.merchant.utils.SharedPrefsHelper
import java.util.UUID
import kotlinx.coroutines.launch

object ProductRepository {
    
    /**
     * Holds every product on this device for all shops, soft-deleted ones included; all reads and
     * writes go through this one list, and saveToSharedPrefs persists it whole.
     */
    private val products = mutableListOf<Product>()
    /**
     * Set to true once the init block has run its sample cleanup.
     */
    private var isInitialized = false

    init {
        // 标记已初始化，不自动创建示例数据
        if (!isInitialized) {
            // Runs on first access of the object, against whatever entries products holds at that
            // point in object initialization; any removed ids are also recorded as deleted.
            println("ProductRepository: 清理示例商品数据...")
            cleanupSampleProducts()
            isInitialized = true
            println("ProductRepository: 初始化完成，当前商品数量: ${products.size}")
        }
    }

    // ================ UI 刷新回调机制 ================
    
    private val observers = mutableListOf<() -> Unit>()
    
    /**
     * 添加数据变化观察者（UI 刷新）
     */
    fun addObserver(observer: () -> Unit) {
        // Callbacks are kept in the order they were added and duplicates are allowed, so adding
        // the same callback twice makes it run twice per change.
        observers.add(observer)
    }
    
    /**
     * 移除数据变化观察者
     */
    fun removeObserver(observer: () -> Unit) {
        // Removal matches by equality, so the caller must pass the same function instance it
        // added; only the first match is removed.
        observers.remove(observer)
    }
    
    /**
     * 通知 UI 刷新
     */
    private fun notifyDataChanged() {
        println("ProductRepository: 通知 ${observers.size} 个观察者数据已变化")
        // Callbacks run synchronously on the thread that made the change, in the order they were
        // added.
        observers.forEach { it.invoke() }
    }
    
    /**
     * 清理预设的示例商品
     */
    private fun cleanupSampleProducts() {
        // Samples are matched twice, first by fixed id and then by fixed name, so a sample with a
        // different id is still caught by its name; each removal is counted and marked deleted.
        val sampleProductIds = listOf("p1", "p2", "p3", "p4", "p5")
        val sampleProductNames = listOf("高效复合肥", "杀虫剂", "有机肥", "玉米种子", "除草剂")

        println("ProductRepository: 开始清理示例商品...")

        var removedCount = 0

        // 按ID删除
        sampleProductIds.forEach { id ->
            val removed = products.removeAll { it.id == id }
            // removeAll returns true only if at least one entry matched, so absent ids are neither
            // marked nor counted.
            if (removed) {
                markProductAsDeleted(id)
                removedCount++
                println("ProductRepository: 已删除示例商品 ID: $id")
            }
        }

        // 按名称删除
        sampleProductNames.forEach { name ->
            val productsToRemove = products.filter { it.name == name }
            // The matches are copied out by filter before removal, so removing from products does
            // not disturb this iteration.
            productsToRemove.forEach { product ->
                val removed = products.removeAll { it.id == product.id }
                if (removed) {
                    markProductAsDeleted(product.id)
                    removedCount++
                    println("ProductRepository: 已删除示例商品: $name (ID: ${product.id})")
                }
            }
        }

        // Storage is rewritten only when something was actually removed.
        if (removedCount > 0) {
            println("ProductRepository: 共清理 $removedCount 个示例商品")
            saveToSharedPrefs()
        } else {
            println("ProductRepository: 未发现示例商品")
        }
    }
    
    /**
     * 标记商品为已删除（用于软删除管理）
     */
    private fun markProductAsDeleted(productId: String) {
        try {
            // Without an application instance there is no Context for SharedPreferences, so
            // nothing is recorded.
            val context = com.caldaria.merchant.MerchantApplication.instance ?: return
            // When this is called after the product was already removed from the list, the lookup
            // gives null and the shop and user ids fall back to the current session's values.
            val product = products.firstOrNull { it.id == productId }

            val prefs = context.getSharedPreferences("deleted_product_ids", Context.MODE_PRIVATE)
            val existingIds = prefs.getString("deleted_ids", "[]") ?: "[]"
            val jsonArray = org.json.JSONArray(existingIds)

            // The stored JSON array is read into a set, so marking the same id twice keeps one
            // entry; a missing key starts from an empty array.
            val idList = mutableSetOf<String>()
            for (i in 0 until jsonArray.length()) {
                idList.add(jsonArray.getString(i))
            }

            idList.add(productId)

            val newArray = org.json.JSONArray(idList.toList())
            prefs.edit().putString("deleted_ids", newArray.toString()).apply()
            // The id is also written to LocalPersistence with its shop and user, so the deletion
            // is held in both stores.
            LocalPersistence.addDeletedProductId(
                deletedProductIdEntity(
                    productId = productId,
                    shopId = product?.shopId ?: com.caldaria.merchant.MerchantApplication.getCurrentShopId(),
                    userId = product?.userId ?: com.caldaria.merchant.MerchantApplication.getCurrentUserId(),
                )
            )
            println("ProductRepository: 已标记商品为删除 ID: $productId")
        } catch (e: Exception) {
            // Any failure, such as malformed JSON in the stored string, is only printed and the
            // caller carries on.
            e.printStackTrace()
        }
    }

    fun getAllProducts(): List<Product> {
        // 过滤掉已删除的商品，根据当前用户的 shopId 过滤
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        
        // With a current shop id only that shop's products are returned; with none, every shop's
        // products are; soft-deleted entries are left out in both cases.
        val result = if (currentShopId != null) {
            products.filter { it.shopId == currentShopId && !it.isDeleted }
        } else {
            products.filter { !it.isDeleted }
        }
        
        println("ProductRepository: 获取所有商品（shopId=$currentShopId），当前数量: ${result.size}")
        if (result.isEmpty()) {
            println("ProductRepository: 警告 - 商品列表为空！")
        } else {
            println("ProductRepository: 商品列表不为空，包含 ${result.size} 个商品")
            result.take(5).forEach { product ->
                println("ProductRepository: 商品 - ${product.name} (ID: ${product.id}, shopId: ${product.shopId})")
            }
            if (result.size > 5) {
                println("ProductRepository: ... 还有 ${result.size - 5} 个商品")
            }
        }
        // distinctBy keeps the first entry of each id in list order, so for duplicate ids the
        // earlier entry in products wins.
        return result.distinctBy { it.id }
    }

    // 根据 ID 查找商品的方法
    fun getAllProductsOrNull(): List<Product>? = runCatching { getAllProducts() }.getOrNull()

    // Changes a product's stock by delta locally (no push); a missing product is ignored.
    fun updateQuantity(productId: String, delta: Number) {
        val product = getProductById(productId) ?: return
        // Setting stockUpdatedAt to now lets this write pass updateProduct's stale-stock check;
        // delta.toInt() truncates toward zero, so 2.7 adds 2 and -1.5 subtracts 1. Soft-deleted
        // products are found and changed too.
        val now = System.currentTimeMillis()
        updateProduct(
            product.copy(stock = product.stock + delta.toInt(), stockUpdatedAt = now, updatedAt = now),
            syncToCloud = false
        )
    }

    fun syncProductToCloud(product: Product) {
        // Only queues the product; nothing is written locally and no operation log entry is made.
        ApiSyncService.enqueueProductForSync(product)
    }

    fun getProductById(id: String): Product? {
        // Searches the raw list, so soft-deleted products and other shops' products are returned
        // as well.
        val product = products.firstOrNull { it.id == id }
        println("ProductRepository: 查找商品 ID: $id, 结果: ${if (product != null) "找到 - ${product.name}" else "未找到"}")
        return product
    }
    
    // getProductById 的别名
    fun getProduct(id: String): Product? {
        return getProductById(id)
    }

    /**
     * Works as insert-or-replace keyed on id: an existing entry with the same id is overwritten in
     * place, keeping its position, otherwise the product is appended.
     */
    fun addProduct(product: Product, queueForSync: Boolean = true) {
        // 自动设置 shopId（如果商品没有的话）
        val productWithShopId = if (product.shopId == null) {
            // If the session has no shop id either, the product stays without one and is then
            // listed by getAllProducts only while no shop is current.
            val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
            println("ProductRepository: ⚠️ 商品缺少 shopId，自动设置为: $currentShopId")
            product.copy(shopId = currentShopId)
        } else {
            product
        }
        println("ProductRepository: 准备添加商品: ${productWithShopId.name} (ID: ${productWithShopId.id}, shopId: ${productWithShopId.shopId})")
        
        // 检查是否已存在相同ID的商品
        val existingIndex = products.indexOfFirst { it.id == productWithShopId.id }
        if (existingIndex >= 0) {
            println("ProductRepository: 更新已存在商品 ${productWithShopId.name} (ID: ${productWithShopId.id}), 索引位置: $existingIndex")
            products[existingIndex] = productWithShopId
        } else {
            println("ProductRepository: 添加新商品 ${productWithShopId.name} (ID: ${productWithShopId.id}), 当前商品总数: ${products.size}")
            products.add(productWithShopId)
        }
        
        println("ProductRepository: 商品添加/更新成功，当前总数: ${products.size}")
        
        // 验证商品真的被添加
        try {
            // Read-back check that only logs; its outcome does not change what is stored.
            val addedProduct = getProductById(productWithShopId.id)
            if (addedProduct != null) {
                println("ProductRepository: 已确认商品存在 - ${addedProduct.name} (ID: ${addedProduct.id})")
            } else {
                println("ProductRepository: 警告！无法找到刚添加的商品 ID: ${productWithShopId.id}")
            }
        } catch (e: Exception) {
            println("ProductRepository: 验证添加的商品时出错 - ${e.message}")
            e.printStackTrace()
        }
        
        // Observers are notified before the list is written, so callbacks that read the repository
        // see the new entry even if saving then fails.
        notifyDataChanged() // 通知 UI 刷新
        saveToSharedPrefs()
        // With queueForSync false the product is stored locally only, with no CREATE log entry and
        // no sync queue entry.
        if (queueForSync) {
            ProductOperationLogStore.append(
                productWithShopId.id,
                productWithShopId.managementDisplayName(),
                "CREATE",
                "新增商品「${productWithShopId.managementDisplayName()}」"
            )
            ApiSyncService.enqueueProductForSync(productWithShopId)
        }
        
        // 打印所有商品用于调试
        println("ProductRepository: 当前商品列表摘要 (总数: ${products.size}):")
        products.take(5).forEachIndexed { index, p ->
            println("  $index. ${p.name} (ID: ${p.id}, 价格: ${p.price}, 库存: ${p.stock})")
        }
        if (products.size > 5) {
            println("  ... 还有 ${products.size - 5} 个商品")
        }
        debugPrintAllProducts()
    }
    
    /**
     * 获取商品分类前缀（根据分类确定编码前缀）
     */
    private fun getCategoryPrefix(category: ProductCategory): String {
        // Each category maps to a two-letter code prefix; the when is exhaustive, so a new
        // ProductCategory value needs a branch here.
        return when (category) {
            ProductCategory.FERTILIZER -> "HF"    // 化肥
            ProductCategory.SEED -> "ZZ"         // 种子
            ProductCategory.PESTICIDE -> "NY"    // 农药
            ProductCategory.TOOL -> "DM"         // 大棚设备和工具
            ProductCategory.FEED -> "SL"         // 饲料
            ProductCategory.OTHER -> "QT"        // 其他
        }
    }
    
    /**
     * 生成商品编码（基于分类前缀 + 同类商品最大编号自增）
     */
    private fun generateProductCode(category: ProductCategory): String {
        // Only products of the same category whose code starts with the prefix count, soft-deleted
        // ones included; a suffix that is not a whole number is skipped.
        val prefix = getCategoryPrefix(category)
        // 查找该分类下已有商品编码中最大的数字
        val existingCodes = products
            .filter { it.category == category && it.productCode != null }
            .mapNotNull { it.productCode }
            .filter { it.startsWith(prefix) }
            .mapNotNull { code ->
                try {
                    code.substring(prefix.length).toIntOrNull()
                } catch (e: Exception) {
                    null
                }
            }
        
        // Example: existing FERTILIZER codes HF001, HF007 and HFX2 give numbers 1 and 7, so the
        // next code is HF008; with no codes the result is HF001.
        val maxNumber = existingCodes.maxOrNull() ?: 0
        val newNumber = maxNumber + 1
        // %03d pads to at least three digits but does not cap, so number 1000 yields HF1000.
        return "$prefix${String.format("%03d", newNumber)}"
    }
    
    /**
     * 生成商品ID（使用 UUID，确保全局唯一性）
     */
    fun generateProductId(category: ProductCategory): String {
        // The category argument is not used; each call returns a fresh random UUID string.
        return UUID.randomUUID().toString()
    }

    fun createProduct(
        name: String,
        price: Double,
        unit: String,
        category: ProductCategory,
        stock: Double,
        description: String = "",
        specification: String? = null,
        weight: Double? = null,
        imageUri: String? = null,
        costPrice: Double? = null
    ): Product {
        println("ProductRepository: 开始创建新商品: $name")
        
        // 生成商品ID和编码
        val productId = generateProductId(category)
        // The code is computed from the list before this product is added, so two calls in a row
        // for one category give consecutive numbers.
        val productCode = generateProductCode(category)
        
        println("ProductRepository: 自动生成商品ID: $productId, 商品编码: $productCode")
        
        // 【数据隔离】为新商品添加 shopId（当前登录用户的商家ID）
        val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        
        // Stock is truncated to Int, so 12.9 becomes 12; an empty description is replaced by the
        // name; shopId is null when no shop is current.
        val product = Product(
            id = productId,
            name = name,
            description = description.ifEmpty { name },
            price = price,
            unit = unit,
            category = category,
            stock = stock.toInt(),
            imageUri = imageUri,
            productCode = productCode,
            specification = specification,
            weight = weight,
            costPrice = costPrice,
            shopId = currentShopId  // ✅【数据隔离】关键：设置 shopId
        )
        // 使用addProduct确保商品被正确添加到内存列表
        addProduct(product)
        
        println("ProductRepository: 新商品创建并添加成功: ${product.name} (ID: ${product.id}, 编码: ${product.productCode})")
        return product
    }

    /**
     * 更新商品。默认会加入云端同步队列；[syncToCloud] = false 时不加入同步队列。
     */
    fun updateProduct(product: Product, syncToCloud: Boolean = true): Boolean {
        println("ProductRepository: 尝试更新商品 ID: ${product.id}, 名称: ${product.name}")
        // On a match the entry is replaced in place; otherwise the product is appended and false
        // is returned, telling callers it was inserted rather than updated.
        val index = products.indexOfFirst { it.id == product.id }
        return if (index >= 0) {
            // Stale-stock guard: if the incoming stockUpdatedAt is older, stock, orderStock and
            // their stamp stay local while all other fields come from the incoming product.
            // Example: local stock 8 at time 200 and incoming stock 5 at time 150 keep stock 8 at
            // 200; equal stamps take the incoming stock.
            val oldProduct = products[index]
            
            // 如果云端库存比本地还旧，不覆盖本地库存
            val productToSave = if (product.stockUpdatedAt < oldProduct.stockUpdatedAt) {
                println("ProductRepository: ⚠️ 拒绝旧库存数据覆盖: ${product.name}")
                println("ProductRepository:    本地库存=${oldProduct.stock}, 时间戳=${oldProduct.stockUpdatedAt}")
                println("ProductRepository:    云端库存=${product.stock}, 时间戳=${product.stockUpdatedAt}")
                // 保留本地库存，更新其他字段
                product.copy(stock = oldProduct.stock, orderStock = oldProduct.orderStock, stockUpdatedAt = oldProduct.stockUpdatedAt)
            } else {
                product
            }
            
            products[index] = productToSave
            println("ProductRepository: 商品已更新，索引位置: $index, 库存: ${productToSave.stock}, 时间戳: ${productToSave.stockUpdatedAt}")
            notifyDataChanged()
            saveToSharedPrefs()
            if (syncToCloud) {
                // The EDIT log entry is written only when a catalog field changed, but with
                // syncToCloud true the product is queued on every update, stock-only changes
                // included.
                if (productCatalogChanged(oldProduct, productToSave)) {
                    ProductOperationLogStore.append(
                        productToSave.id,
                        productToSave.managementDisplayName(),
                        "EDIT",
                        "修改商品「${productToSave.managementDisplayName()}」"
                    )
                }
                ApiSyncService.enqueueProductForSync(productToSave)
            }
            true
        } else {
            // This insert path writes no operation log entry even when syncToCloud is true, and it
            // does not fill in a missing shopId as addProduct does.
            println("ProductRepository: 未找到要更新的商品 ID: ${product.id}，执行添加操作")
            products.add(product)
            notifyDataChanged()
            saveToSharedPrefs()
            if (syncToCloud) {
                ApiSyncService.enqueueProductForSync(product)
            }
            false
        }
    }

    /**
     * 判断是否为"商品目录数据"变更（如名称/价格等），库存等动态字段不算
     */
    private fun productCatalogChanged(old: Product, new: Product): Boolean {
        // Copies the dynamic fields of new into old so the data-class equality compares only the
        // remaining fields. Example: if only stock went from 5 to 3 the two are equal and the
        // result is false; a price change makes it true.
        val oldStable = old.copy(
            stock = new.stock,
            orderStock = new.orderStock,
            updatedAt = new.updatedAt,
            stockUpdatedAt = new.stockUpdatedAt
        )
        return oldStable != new
    }

    fun deleteProduct(id: String): Boolean {
        println("ProductRepository: 尝试软删除商品 ID: $id")
        // Soft delete: the entry stays in products with isDeleted set, so getAllProducts and
        // searchProducts hide it while getProductById and the unfiltered list still return it.
        val index = products.indexOfFirst { it.id == id }
        if (index >= 0) {
            val productToDelete = products[index]
            // 软删除：标记为已删除
            val updatedProduct = productToDelete.copy(
                updatedAt = System.currentTimeMillis(),
                isDeleted = true
            )
            products[index] = updatedProduct
            println("ProductRepository: 商品软删除成功: ${productToDelete.name}")
            notifyDataChanged()
            // markProductAsDeleted runs after the entry is replaced but still present, so the
            // product's own shop and user ids are recorded.
            saveToSharedPrefs()
            
            // ✅ 标记商品为删除（记录到 SharedPreferences）
            markProductAsDeleted(id)
            
            // ✅ 记录删除操作日志
            ProductOperationLogStore.append(
                productToDelete.id,
                productToDelete.managementDisplayName(),
                "DELETE",
                "删除商品「${productToDelete.managementDisplayName()}」"
            )
            
            // ✅ 加入云端同步队列
            ApiSyncService.enqueueProductForSync(updatedProduct)
            
            // ✅ 立即同步单个商品到云端
            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                // Besides the queue entry, the product is pushed directly in a GlobalScope
                // coroutine on the IO dispatcher; the method returns true without waiting, and a
                // failure of this push is only printed.
                try {
                    com.caldaria.merchant.data.api.ApiSyncService.syncSingleProduct(updatedProduct)
                    println("ProductRepository: 商品删除已同步到云端")
                } catch (e: Exception) {
                    println("ProductRepository: 商品删除同步失败: ${e.message}")
                }
            }
            return true
        }
        println("ProductRepository: 商品删除失败，未找到 ID: $id")
        return false
    }

    fun searchProducts(query: String): List<Product> {
        println("ProductRepository: 搜索商品，关键词: '$query'")
        // A blank query, including one of only spaces, returns the whole visible list; otherwise
        // matching is case-insensitive on the name or the category display name.
        if (query.isBlank()) {
            println("ProductRepository: 关键词为空，返回所有商品")
            return getAllProducts()
        }
        
        // A non-blank query searches the same filtered list that getAllProducts returns, so
        // soft-deleted products and other shops' products are left out.
        val results = getAllProducts().filter { product ->
            product.name.contains(query, ignoreCase = true) ||
            product.category.displayName.contains(query, ignoreCase = true)
        }
        println("ProductRepository: 搜索结果数量: ${results.size}")
        return results
    }
    
    /**
     * 调试：打印所有商品信息
     */
    fun debugPrintAllProducts() {
        println("===== ProductRepository: 所有商品 (${products.size}) =====")
        products.forEachIndexed { index, product ->
            println("  $index. ${product.name} (ID: ${product.id}), 价格: ${product.price}, 库存: ${product.stock} ${product.unit}")
        }
        println("=======================================")
    }
    
    // 保存数据到 SharedPreferences
    private fun saveToSharedPrefs() {
        try {
            println("ProductRepository: 正在将 ${products.size} 个商品保存到 SharedPreferences...")

            // The whole list is saved, other shops' products and soft-deleted entries included; on
            // failure the error is printed and the in-memory list stays changed.
            SharedPrefsHelper.saveProducts(products)
            println("ProductRepository: 商品数据已成功保存到 SharedPreferences")
        } catch (e: Exception) {
            println("ProductRepository: 保存商品数据到 SharedPreferences 失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    // 清空所有商品方法
    fun clearAllProducts() {
        println("ProductRepository: 清空所有商品数据")
        // Empties the list and persists the empty state but notifies no observers, whereas
        // clearAll notifies but does not save.
        products.clear()
        saveToSharedPrefs()
    }
    
    /**
     * 获取所有商品（不根据当前用户过滤），按更新时间倒序并按 ID 去重
     */
    fun getAllProductsUnfiltered(): List<Product> {
        // Sorting newest first before distinctBy keeps the most recently updated entry of each id;
        // nothing is filtered by shop or deletion.
        return products.sortedByDescending { it.updatedAt }.distinctBy { it.id }
    }
    
    /**
     * 替换所有商品数据（用于批量加载）
     * @param newProducts 新的商品列表
     */
    fun replaceAllProducts(newProducts: List<Product>) {
        println("ProductRepository: 替换所有商品数据，新商品数量: ${newProducts.size}")
        products.clear()
        // Example: two incoming entries with id A and updatedAt 5 and 9 leave only the one at 9;
        // the stored order is newest first.
        products.addAll(newProducts.sortedByDescending { it.updatedAt }.distinctBy { it.id })
        notifyDataChanged()
        saveToSharedPrefs()
    }
    
    /**
     * 清空 ProductRepository 的内存数据（退出登录时调用）
     */
    fun clearAll() {
        println("ProductRepository: 清空内存数据（退出登录）")
        // The SharedPreferences copy is not touched here, so the products saved before logout
        // remain on disk.
        products.clear()
        notifyDataChanged()
    }

    /**
     * 按当前店铺替换商品数据，保留其他店铺的本地草稿/正式数据。
     */
    fun replaceProductsForShop(shopId: String?, newProducts: List<Product>) {
        // Without a shop id this falls back to a full replacement, which drops every other shop's
        // entries.
        if (shopId.isNullOrBlank()) {
            replaceAllProducts(newProducts)
            return
        }
        val currentUserId = com.caldaria.merchant.MerchantApplication.getCurrentUserId()
        // Incoming products with a null or blank shopId or userId take the given shop and the
        // current user.
        val incomingProducts = newProducts.map { product ->
            product.copy(
                shopId = product.shopId?.takeIf { it.isNotBlank() } ?: shopId,
                userId = product.userId?.takeIf { it.isNotBlank() } ?: currentUserId
            )
        }.sortedByDescending { it.updatedAt }.distinctBy { it.id }
        // Kept from the old list are entries of other shops and shop-less entries of other users;
        // shop-less entries of the current user are dropped along with this shop's entries.
        val preservedProducts = products.filterNot { product ->
            product.shopId == shopId ||
                (product.shopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && product.userId == currentUserId)
        }
        products.clear()
        // If a kept entry and an incoming entry share an id, the one with the later updatedAt
        // survives.
        products.addAll((preservedProducts + incomingProducts).sortedByDescending { it.updatedAt }.distinctBy { it.id })
        notifyDataChanged()
        saveToSharedPrefs()
    }
    
    /**
     * 通知批量加载完成
     */
    fun notifyLoadComplete() {
        println("ProductRepository: 批量加载完成，通知UI刷新，商品总数: ${products.size}")
        // Only notifies; entries added with loadToMemory stay unsaved until another write calls
        // saveToSharedPrefs.
        notifyDataChanged()
    }
    
    /**
     * 加载商品到内存（不保存到 SharedPreferences）
     * @param product 要加载的商品
     */
    fun loadToMemory(product: Product) {
        // Uses the same stale-stock guard as updateProduct but neither notifies observers nor
        // saves, so a batch of calls reaches the UI only after notifyLoadComplete.
        val index = products.indexOfFirst { it.id == product.id }
        if (index >= 0) {
            val oldProduct = products[index]
            
            // 如果云端库存比本地还旧，不覆盖本地库存
            val productToSave = if (product.stockUpdatedAt < oldProduct.stockUpdatedAt) {
                println("ProductRepository: ⚠️ loadToMemory 拒绝旧库存数据: ${product.name}")
                println("ProductRepository:    本地库存=${oldProduct.stock}, 时间戳=${oldProduct.stockUpdatedAt}")
                println("ProductRepository:    云端库存=${product.stock}, 时间戳=${product.stockUpdatedAt}")
                product.copy(stock = oldProduct.stock, orderStock = oldProduct.orderStock, stockUpdatedAt = oldProduct.stockUpdatedAt)
            } else {
                product
            }
            
            products[index] = productToSave
        } else {
            products.add(product)
        }
        // 不调用 notifyDataChanged() 和 saveToSharedPrefs()
        val savedProduct = products.find { it.id == product.id }
        // savedProduct is read back so the log shows the stock actually kept, which is the local
        // value when the guard applied.
        println("ProductRepository: 加载商品到内存: ${product.name} (userId: ${product.userId}, 库存: ${savedProduct?.stock}, 时间戳: ${savedProduct?.stockUpdatedAt})")
    }

    /**
     * 从云端同步响应回写本地商品时使用。
     * 若本地商品的 updatedAt 已晚于 [expectedLocalUpdatedAt]，则忽略本次回写。
     */
    fun updateProductFromSync(product: Product, expectedLocalUpdatedAt: Long? = null): Boolean {
        val index = products.indexOfFirst { it.id == product.id }
        return if (index >= 0) {
            val currentProduct = products[index]
            // Example: a sync request built when the product's updatedAt was 100 is ignored,
            // returning false, if the entry has since been edited to 150; a null expectation
            // always overwrites.
            if (expectedLocalUpdatedAt != null && currentProduct.updatedAt > expectedLocalUpdatedAt) {
                println("ProductRepository: 忽略过期同步回写: ${product.name}, current=${currentProduct.updatedAt}, request=$expectedLocalUpdatedAt")
                false
            } else {
                // The whole entry is replaced, with no stale-stock check as in updateProduct.
                products[index] = product
                notifyDataChanged()
                saveToSharedPrefs()
                true
            }
        } else {
            // A product that is not present is added and true is returned, whatever
            // expectedLocalUpdatedAt is.
            products.add(product)
            notifyDataChanged()
            saveToSharedPrefs()
            true
        }
    }

    @Deprecated("使用 SimpleStockManager.increaseStock 代替")
    fun inStock(
        productId: String,
        quantity: Int,
        operatedBy: String,
        reason: String? = null,
        note: String? = null,
        relatedOrderId: String? = null,
        relatedOrderNumber: String? = null
    ) {
        // Forwards the increase to SimpleStockManager, with the reason defaulting to 入库 when null.
        SimpleStockManager.increaseStock(
            productId = productId,
            quantity = quantity,
            reason = reason ?: "入库",
            orderId = relatedOrderId,
            orderNumber = relatedOrderNumber,
            operatedBy = operatedBy
        )
    }

    @Deprecated("使用 SimpleStockManager.decreaseStock 代替")
    fun outStock(productId: String, quantity: Int, operatedBy: String, reason: String? = null, note: String? = null) {
        // Forwards the decrease to SimpleStockManager with the reason defaulting to 出库 and no
        // order reference.
        SimpleStockManager.decreaseStock(
            productId = productId,
            quantity = quantity,
            reason = reason ?: "出库",
            operatedBy = operatedBy
        )
    }
}
