/*
 * Keeps the merchant's products, orders, customers, notes and agri-service cases in
 * LocalPersistence (Room). Each list is also mirrored as a JSON snapshot, mostly in one
 * SharedPreferences file. The object also writes, lists, restores and trims gzip backup files of
 * the product, order and customer snapshots. Each save writes Room first and then the JSON copy
 * through writeBusinessPayload; the product, order and customer saves then call checkAutoBackup.
 * Each load returns Room data once LocalPersistence reports it migrated, and otherwise parses the
 * JSON copy and passes it to a migrate call. init must run before any method that reads
 * sharedPrefs, and saveOrders alone serializes its callers on ordersLock.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.util.Log
import com.caldaria.merchant.CaldaRiaApp
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.parsePaymentRecords
import com.caldaria.merchant.data.api.toPaymentRecordJsonArray
import com.caldaria.merchant.data.local.DeletedProductIdEntity
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.local.deletedProductIdEntity
import com.caldaria.merchant.data.local.preferredSnapshotPayload
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.PaymentStatus
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.parseOrderOperationLogs
import com.caldaria.merchant.data.model.parseOrderSnapshots
import com.caldaria.merchant.data.model.toOrderOperationLogJsonArray
import com.caldaria.merchant.data.model.toOrderSnapshotJsonArray
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Instant
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.readText

/**
 * 核心业务数据已迁移到 Room 本地数据库；
 * SharedPreferences 仅保留兼容快照和备份配置。
 */
object SharedPrefsHelper {
    private const val TAG = "SharedPrefsHelper"
    /**
     * Assigned only by init. Only the product-log pair and saveOrders check isInitialized; every
     * other method that reads it throws UninitializedPropertyAccessException if called first.
     */
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Opens the private preferences file named by PREFS_NAME; calling it again just replaces the
     * reference with a handle to the same file.
     */
    fun init(context: Context) {
        sharedPrefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
    }
    
    // 商品operation logs
    fun saveProductOperationLogs(shopId: String, json: String) {
        // Calls made before init, or with a blank shopId, are dropped silently. Each shop gets its
        // own key, e.g. shopId s1 is stored under product_operation_logs_s1. apply() writes to
        // disk asynchronously.
        if (!::sharedPrefs.isInitialized || shopId.isBlank()) return
        sharedPrefs.edit()
            .putString("$KEY_PRODUCT_OPERATION_LOGS$shopId", json)
            .apply()
    }

    fun getProductOperationLogs(shopId: String): String? {
        // Returns null for nothing stored, for a helper that is not initialized and for a blank
        // shopId alike, so callers cannot tell these cases apart.
        if (!::sharedPrefs.isInitialized || shopId.isBlank()) return null
        return sharedPrefs.getString("$KEY_PRODUCT_OPERATION_LOGS$shopId", null)
    }


    /**
     * Must run after init, because it reads sharedPrefs directly. It hands LocalPersistence only
     * the legacy snapshot keys that actually hold a value. It then calls each load method once, so
     * every data set goes through its own migrate step, and the returned lists are discarded.
     */
    fun initializeBusinessStorage(context: Context) {
        LocalPersistence.initialize(context)
        // mapNotNull drops keys whose stored value is null. For example, if only products_data and
        // notes_data exist, migrateSnapshots receives a two-entry map.
        LocalPersistence.migrateSnapshots(
            mapOf(
                KEY_PRODUCTS to sharedPrefs.getString(KEY_PRODUCTS, null),
                KEY_ORDERS to sharedPrefs.getString(KEY_ORDERS, null),
                KEY_CUSTOMERS to sharedPrefs.getString(KEY_CUSTOMERS, null),
                KEY_NOTES to sharedPrefs.getString(KEY_NOTES, null),
                KEY_AGRI_SERVICE_CASES to sharedPrefs.getString(KEY_AGRI_SERVICE_CASES, null)
            ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        )
        // Loads are independent of one another; products run before customers and orders, but no
        // load uses another's result here.
        loadProducts()
        loadCustomers()
        loadOrders()
        loadNotes()
        loadAgriServiceCases()
    }

    /**
     * Fetches the Room snapshot and the SharedPreferences string stored under the same key, and
     * lets preferredSnapshotPayload choose which one to return. Both are null for a key that was
     * never written.
     */
    private fun readBusinessPayload(key: String): String? {
        val roomPayload = LocalPersistence.readSnapshot(key)
        return preferredSnapshotPayload(roomPayload, sharedPrefs.getString(key, null))
    }

    /**
     * Writes the payload to both stores every time; commit() blocks until the preference file is
     * written and reports the outcome. It returns true if at least one store accepted the data.
     * For example, Room failing while preferences succeed gives true plus a warning; only both
     * failing gives false.
     */
    private fun writeBusinessPayload(key: String, payload: String): Boolean {
        val roomWritten = LocalPersistence.writeSnapshot(key, payload)
        val preferenceWritten = sharedPrefs.edit().putString(key, payload).commit()
        if (!roomWritten) {
            Log.w(TAG, "Room 写入失败，已回退保存到 SharedPreferences: $key")
        }
        return roomWritten || preferenceWritten
    }
    
    // 获取上次备份时间
    fun getLastBackupTime(): Long {
        // Defaults to 0 when no backup was ever recorded, so checkAutoBackup measures the elapsed
        // time from the epoch on its first check.
        return sharedPrefs.getLong(KEY_LAST_BACKUP_TIME, 0)
    }
    private fun updateLastBackupTime() {
        // Stamps the current wall-clock time in milliseconds; createBackup calls this only after
        // the gzip bytes have been written and flushed.
        sharedPrefs.edit().putLong(KEY_LAST_BACKUP_TIME, System.currentTimeMillis())
            .apply()
    }

    fun getAutoBackupFrequency(): Int {
        // Interval in hours between automatic backups, 24 when nothing is stored.
        return sharedPrefs.getInt(KEY_AUTO_BACKUP_FREQUENCY, DEFAULT_AUTO_BACKUP_FREQUENCY)
    }
    fun setAutoBackupFrequency(hours: Int) {
        // Zero or negative values are ignored, leaving the previous or default interval in effect.
        if (hours > 0) {
            sharedPrefs.edit().putInt(KEY_AUTO_BACKUP_FREQUENCY, hours).apply()
        }
    }

    fun getMaxBackupFiles(): Int {
        // Upper limit on retained backup files, 10 when nothing is stored; cleanupOldBackups
        // deletes files beyond it.
        return sharedPrefs.getInt(KEY_MAX_BACKUP_FILES, DEFAULT_MAX_BACKUP_FILES)
    }
    fun setMaxBackupFiles(count: Int) {
        // Zero or negative counts are ignored, so the limit never drops below one through this
        // setter.
        if (count > 0) {
            sharedPrefs.edit().putInt(KEY_MAX_BACKUP_FILES, count).apply()
        }
    }
    // 商品保存，JSON序列化包含shopId
    fun saveProducts(products: List<Product>) {
        println("SharedPrefsHelper: 开始保存 ${products.size} 个商品")
        // Room is written first, and its result is only logged. The JSON copy below is built and
        // written whatever that result was.
        val roomWritten = LocalPersistence.replaceProducts(products)
        val array = JSONArray()
        products.forEach { product ->
            val jsonObject = JSONObject().apply {
                // Nullable fields are written as JSONObject.NULL so the key stays present. On
                // load, optString reads such a value as the text null, and optNullableString turns
                // it back into null.
                put("id", product.id)
                put("name", product.name)
                put("description", product.description)
                put("price", product.price)
                put("unit", product.unit)
                put("category", product.category.name)
                
                put("pesticideSubcategory", product.pesticideSubcategory?.name ?: JSONObject.NULL)
                put("seedSubcategory", product.seedSubcategory ?: JSONObject.NULL)
                put("stock", product.stock)
                put("orderStock", product.orderStock)
                put("imageUrl", product.imageUrl ?: JSONObject.NULL)

                put("isPopular", product.isPopular)
                // A null productCode or specification is stored as an empty string, which
                // optNullableString reads back as null, so both round-trip to null rather than to
                // blank.
                put("productCode", product.productCode ?: "")
                put("specification", product.specification ?: "")

                put("weight", product.weight ?: JSONObject.NULL)
                put("imageUri", product.imageUri ?: JSONObject.NULL)
                put("costPrice", product.costPrice ?: JSONObject.NULL)
                put("nutrientContent", product.nutrientContent ?: JSONObject.NULL)
                put("growthCycle", product.growthCycle ?: JSONObject.NULL)
                put("accumulatedTemperature", product.accumulatedTemperature ?: JSONObject.NULL)
                // 保存新增字段
                put("userId", product.userId ?: JSONObject.NULL)
                put("shopId", product.shopId ?: JSONObject.NULL)
                put("lowStockThreshold", product.lowStockThreshold)
                put("criticalStockThreshold", product.criticalStockThreshold)
                put("updatedAt", product.updatedAt)
                put("stockUpdatedAt", product.stockUpdatedAt)
                put("isDeleted", product.isDeleted)
                // 保存品牌、登记证等字段
                if (product.brand?.isNotBlank() == true) put("brand", product.brand)
                put("registrationNumber", product.registrationNumber ?: JSONObject.NULL)
                put("registrant", product.registrant ?: JSONObject.NULL)
                // The list of ingredient strings becomes a JSON array here, and toStringList turns
                // it back into a list on load.
                put("activeIngredients", JSONArray(product.activeIngredients))
                put("totalContent", product.totalContent ?: JSONObject.NULL)
                put("formulation", product.formulation ?: JSONObject.NULL)
                put("toxicity", product.toxicity ?: JSONObject.NULL)
                put("catalogProductId", product.catalogProductId ?: JSONObject.NULL)
                put("catalogVerifiedAt", product.catalogVerifiedAt ?: JSONObject.NULL)
            }
            array.put(jsonObject)
            println("SharedPrefsHelper: 添加商品到JSON: ${product.id} - ${product.name} (userId: ${product.userId}, brand: ${product.brand})")
        }
        val jsonString = array.toString()
        println("SharedPrefsHelper: 保存JSON字符串，长度: ${jsonString.length}")
        // Stores the compatibility copy under products_data in Room's snapshot table and in
        // preferences; createBackup later reads the preferences copy.
        writeBusinessPayload(KEY_PRODUCTS, jsonString)
        println("SharedPrefsHelper: 商品数据保存完成，Room=$roomWritten")
        // After every product save, a backup file is written if the configured interval has passed
        // since the last one.
        checkAutoBackup()
    }

    /**
     * Once LocalPersistence reports products as migrated, Room is the only source and the JSON
     * snapshot is ignored. Before that, the JSON snapshot is parsed and passed to migrateProducts
     * together with the legacy deleted-id list.
     */
    fun loadProducts(): List<Product> {
        val snapshot = LocalPersistence.readProductData()
        if (snapshot.migrated) {
            println("SharedPrefsHelper: 从 Room 加载 ${snapshot.products.size} 个商品")
            return snapshot.products
        }
        val jsonString = readBusinessPayload(KEY_PRODUCTS)
        if (jsonString == null) {
            println("SharedPrefsHelper: 没有找到保存的商品数据")
            // Even with no snapshot, migration runs with an empty product list. Any legacy deleted
            // ids then take the current shop and user ids, because no product matches them.
            LocalPersistence.migrateProducts(emptyList(), legacyDeletedProductEntries(emptyList()))
            return emptyList()
        }

        println("SharedPrefsHelper: 找到保存的商品数据，JSON长度: ${jsonString.length}")
        // Elements that fail to parse are skipped, so the migrated list can be shorter than the
        // stored array.
        val products = parseProductsPayload(jsonString)
        val migrated = LocalPersistence.migrateProducts(products, legacyDeletedProductEntries(products))
        println("SharedPrefsHelper: 共加载了 ${products.size} 个商品，Room迁移=$migrated")
        return products
    }

    /**
     * Parses each array element on its own, so one bad element is logged and skipped. Text that is
     * not a JSON array at all, or any other throwable, yields an empty list. For example, three
     * elements where the middle one lacks an id give two products.
     */
    private fun parseProductsPayload(jsonString: String): List<Product> {
        return try {
            val array = JSONArray(jsonString)
            (0 until array.length()).mapNotNull { index ->
                runCatching { parseProductFromJson(array.getJSONObject(index)) }
                    .onFailure { error -> Log.w(TAG, "跳过无法解析的商品[$index]", error) }
                    .getOrNull()
            }
        } catch (error: Throwable) {
            Log.e(TAG, "解析商品数据失败", error)
            emptyList()
        }
    }

    /**
     * id and name are read with getString, so a missing key throws and the caller skips the whole
     * product. Every other field falls back to a default instead.
     */
    private fun parseProductFromJson(jsonObject: JSONObject): Product {
        val id = jsonObject.getString("id")
        val name = jsonObject.getString("name")
        val description = jsonObject.optString("description")
        val price = jsonObject.optDouble("price", 0.0)
        val unit = jsonObject.optString("unit")
        val category = try {
            ProductCategory.valueOf(jsonObject.getString("category"))
        } catch (e: Exception) {
            ProductCategory.OTHER // 使用默认分类而不是抛异常
        }
        // Blank text, the literal text null and any name that is not a PesticideSubcategory all
        // end as null, so the product still loads.
        val pesticideSubcategory = optNullableString(jsonObject, "pesticideSubcategory")
            ?.let { subcategoryName ->
                try {
                    PesticideSubcategory.valueOf(subcategoryName)
                } catch (e: Exception) {
                    null
                }
            }
        val seedSubcategory = optNullableString(jsonObject, "seedSubcategory")
        val stock = jsonObject.optInt("stock")
        // orderStock defaults to -1 when the key is absent, unlike stock, which defaults to 0.
        val orderStock = jsonObject.optInt("orderStock", -1)
        val imageUrl = optNullableString(jsonObject, "imageUrl")
        val imageUri = optNullableString(jsonObject, "imageUri")
        val isPopular = jsonObject.optBoolean("isPopular")
        val productCode = optNullableString(jsonObject, "productCode")
        val specification = optNullableString(jsonObject, "specification")
        val weight = optNullableDouble(jsonObject, "weight")
        val costPrice = optNullableDouble(jsonObject, "costPrice")
        val nutrientContent = optNullableString(jsonObject, "nutrientContent")
        val growthCycle = optNullableString(jsonObject, "growthCycle")
        val accumulatedTemperature = optNullableString(jsonObject, "accumulatedTemperature")
        // decode brand, registration and catalog fields
        val brand = optNullableString(jsonObject, "brand")
        val registrationNumber = optNullableString(jsonObject, "registrationNumber")
        val registrant = optNullableString(jsonObject, "registrant")
        val activeIngredients = toStringList(jsonObject.optJSONArray("activeIngredients"))
        val totalContent = optNullableString(jsonObject, "totalContent")
        val formulation = optNullableString(jsonObject, "formulation")
        val toxicity = optNullableString(jsonObject, "toxicity")
        val catalogProductId = optNullableString(jsonObject, "catalogProductId")
        // catalogVerifiedAt is null only when the key is absent or JSON null; a present
        // non-numeric value reads as 0 through optLong.
        val catalogVerifiedAt = optNullableLong(jsonObject, "catalogVerifiedAt")
        // 获取新增字段，包括shopId
        val lowStockThreshold = jsonObject.optInt("lowStockThreshold", 10)
        // Missing thresholds default to 10 for low stock and 3 for critical stock.
        val criticalStockThreshold = jsonObject.optInt("criticalStockThreshold", 3)
        val shopId = optNullableString(jsonObject, "shopId")
        val userId = optNullableString(jsonObject, "userId")
        val updatedAt = jsonObject.optLong("updatedAt", 0L)
        // stockUpdatedAt falls back to updatedAt, and both fall back to 0. For example, an object
        // holding only updatedAt 500 gives stockUpdatedAt 500.
        val stockUpdatedAt = jsonObject.optLong("stockUpdatedAt", jsonObject.optLong("updatedAt", 0L))
        val isDeleted = jsonObject.optBoolean("isDeleted")
        return Product(
            id = id,
            name = name,
            description = description,
            price = price,
            unit = unit,
            category = category,
            pesticideSubcategory = pesticideSubcategory,
            seedSubcategory = seedSubcategory,
            stock = stock,
        orderStock = orderStock,
            imageUrl = imageUrl,
            imageUri = imageUri,
            isPopular = isPopular,
            productCode = productCode,
            specification = specification,
            weight = weight,
            costPrice = costPrice,
            nutrientContent = nutrientContent,
            growthCycle = growthCycle,
            accumulatedTemperature = accumulatedTemperature,
            brand = brand,
            registrationNumber = registrationNumber,
            registrant = registrant,
            activeIngredients = activeIngredients,
            totalContent = totalContent,
            formulation = formulation,
            toxicity = toxicity,
            catalogProductId = catalogProductId,
            catalogVerifiedAt = catalogVerifiedAt,
            lowStockThreshold = lowStockThreshold,
            criticalStockThreshold = criticalStockThreshold,
            shopId = shopId,
            userId = userId,
            updatedAt = updatedAt,
            stockUpdatedAt = stockUpdatedAt,
            isDeleted = isDeleted
        )
    }

    /**
     * Builds tombstone entries from the JSON id list stored under deleted_ids in the separate
     * deleted_product_ids preferences file. Each non-blank id takes its shop and user ids from the
     * matching product in products, or else from MerchantApplication's current shop and user.
     * Duplicate ids keep their first entry. Without a MerchantApplication instance the result is
     * empty.
     */
    private fun legacyDeletedProductEntries(products: List<Product>): List<DeletedProductIdEntity> {
        val context = MerchantApplication.instance ?: return emptyList()
        val raw = context.getSharedPreferences("deleted_product_ids", Context.MODE_PRIVATE)
            .getString("deleted_ids", "[]") ?: "[]"
        // Text that is not a JSON array is treated as no deleted ids rather than as an error.
        val ids = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val productById = products.associateBy(Product::id)
        return (0 until ids.length()).mapNotNull { index ->
            val productId = ids.optString(index).takeIf(String::isNotBlank) ?: return@mapNotNull null
            val product = productById[productId]
            deletedProductIdEntity(
                productId = productId,
                shopId = product?.shopId ?: MerchantApplication.getCurrentShopId(),
                userId = product?.userId ?: MerchantApplication.getCurrentUserId()
            )
        }.distinctBy { it.productId }
    }

    /**
     * Calls createBackup when more than autoBackupFrequency hours have passed since the last
     * recorded backup. For example, 24 hours is 24 × 60 × 60 × 1000 = 86,400,000 ms. The 60L makes
     * the product a Long, so large hour values cannot overflow Int. With no backup recorded,
     * lastBackupTime is 0 and the elapsed time is the full epoch time.
     */
    private fun checkAutoBackup() {
        val lastBackupTime = getLastBackupTime()
        val autoBackupFrequency = getAutoBackupFrequency()
        if (System.currentTimeMillis() - lastBackupTime > autoBackupFrequency * 60L * 60 * 1000) {
            createBackup()
        }
    }

    /**
     * Writes one gzip-compressed JSON file holding the preferences copies of products, orders and
     * customers plus a metadata object, then records the backup time and trims old files. It
     * returns false when the app instance, external storage or backup directory is unavailable, or
     * when anything throws. Notes and agri-service cases are not included.
     */
    fun createBackup(): Boolean {
        try {
            val context = CaldaRiaApp.getInstance() ?: return false
            // 检查外部存储是否可用
            if (!isExternalStorageAvailable()) {
                println("SharedPrefsHelper: 外部存储不可用")
                return false
            }
            // 创建包含商品和订单数据的JSON对象
            val backupData = JSONObject()
            // 添加商品数据
            backupData.put(KEY_PRODUCTS, sharedPrefs.getString(KEY_PRODUCTS, "[]"))
            // 添加订单数据
            backupData.put(KEY_ORDERS, sharedPrefs.getString(KEY_ORDERS, "[]"))
            backupData.put(KEY_CUSTOMERS, sharedPrefs.getString(KEY_CUSTOMERS, "[]"))
            // 添加备份元数据
            backupData.put("metadata", JSONObject().apply {
                put("backup_time", System.currentTimeMillis())
                put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
                put("device_model", android.os.Build.MODEL)
                put("android_version", android.os.Build.VERSION.RELEASE)
                put("product_count", JSONArray(sharedPrefs.getString(KEY_PRODUCTS, "[]")).length())
                put("order_count", JSONArray(sharedPrefs.getString(KEY_ORDERS, "[]")).length())
                put("customer_count", JSONArray(sharedPrefs.getString(KEY_CUSTOMERS, "[]")).length())
            })
            // 生成备份文件名（带.gz扩展名）
            val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())
            // The name is the prefix, a local-time yyyyMMdd_HHmmss stamp and .json.gz. Two backups
            // within the same second get the same name, and FileOutputStream then overwrites the
            // earlier file.
            val backupFileName = "${BACKUP_FILE_PREFIX}${timestamp}${BACKUP_FILE_SUFFIX}"
            // 获取备份目录
            val backupDir = getBackupDirectory(context)
            if (backupDir == null) {
                println("SharedPrefsHelper: 无法访问备份目录")
                return false
            }
            // 确保备份目录存在
            if (!backupDir.exists()) {
                // mkdirs also creates missing parent folders; false here means the folder still
                // does not exist, so no file is attempted.
                val created = backupDir.mkdirs()
                if (!created) {
                    println("SharedPrefsHelper: 无法创建备份目录")
                    return false
                }
            }
            // 保存备份文件（使用GZIP压缩）
            val backupFile = File(backupDir, backupFileName)
            var gzipOutputStream: GZIPOutputStream? = null
            try {
                gzipOutputStream = GZIPOutputStream(FileOutputStream(backupFile))
                gzipOutputStream.write(backupData.toString().toByteArray(Charsets.UTF_8))
                // The backup time is stamped and old files are trimmed only after the bytes are
                // flushed. A write that throws leaves both untouched, and the new file counts
                // toward the retention limit.
                gzipOutputStream.flush()
                // 更新最后备份时间
                updateLastBackupTime()
                // 清理旧备份文件
                cleanupOldBackups()
                println("SharedPrefsHelper: 备份成功，文件位置: ${backupFile.absolutePath}")
                return true
            } catch (e: Exception) {
                // Write failures give false without touching the last backup time, so the next
                // qualifying save attempts another backup.
                println(appString(R.string.auto_l10n_41fa88e2bd40, e.message))
                e.printStackTrace()
                return false
            } finally {
                try {
                    gzipOutputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            println(appString(R.string.auto_l10n_bb85548cc45b, e.message))
            e.printStackTrace()
            return false
        }
    }

    /**
     * On Android 10 and later the bak folder sits in the app-specific Downloads directory; earlier
     * versions use bak in the shared public Downloads directory. If the lookup throws, the
     * app-specific Documents directory itself is returned, and it can be null when that storage is
     * unavailable.
     */
    private fun getBackupDirectory(context: Context): File? {
        return try {
            // 尝试使用外部存储目录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用Scoped Storage
                val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                File(externalDir, BACKUP_FOLDER_NAME)
            } else {
                // Android 9及以下使用传统外部存储
                val externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                File(externalStorage, BACKUP_FOLDER_NAME)
            }
        } catch (e: Exception) {
            println(appString(R.string.auto_l10n_510c94a3cdbd, e.message))
            e.printStackTrace()
            // 降级使用应用专属外部存储的文档目录
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        }
    }

    /**
     * Keeps the newest getMaxBackupFiles() files whose names start with the backup prefix, ranked
     * by lastModified, and deletes the rest. For example, a limit of 10 with 13 files deletes the
     * 3 oldest. Any failure is printed and ignored, so the backup that called it still counts as
     * successful.
     */
    private fun cleanupOldBackups() {
        try {
            val context = CaldaRiaApp.getInstance() ?: return
            val maxBackupFiles = getMaxBackupFiles()
            val backupDir = getBackupDirectory(context) ?: return
            val backupFiles = backupDir.listFiles { file ->
                file.isFile && file.name.startsWith(BACKUP_FILE_PREFIX)
            } ?: return
            // 按最后修改时间排序（最新的在前）
            val sortedFiles = backupFiles.sortedByDescending { it.lastModified() }
            // 删除超过限制的旧文件
            if (sortedFiles.size > maxBackupFiles) {
                // subList from max to size is exactly the files beyond the newest max entries in
                // the descending list.
                sortedFiles.subList(maxBackupFiles, sortedFiles.size).forEach { file ->
                    try {
                        if (file.delete()) {
                            println("SharedPrefsHelper: 已删除旧备份文件: ${file.name}")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isExternalStorageAvailable(): Boolean {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as unavailable.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Lists files with the backup prefix, newest first, from the same folder createBackup writes
     * to. Missing storage, a missing folder or any exception gives an empty list.
     */
    fun getBackupFiles(): List<File> {
        try {
            val context = CaldaRiaApp.getInstance() ?: return emptyList()
            if (!isExternalStorageAvailable()) {
                println("SharedPrefsHelper: 外部存储不可用，无法获取备份文件")
                return emptyList()
            }
            val backupDir = getBackupDirectory(context)
            if (backupDir == null || !backupDir.exists()) {
                return emptyList()
            }
            return backupDir.listFiles { file ->
                file.isFile && file.name.startsWith(BACKUP_FILE_PREFIX)
            }?.sortedByDescending { it.lastModified() } ?: emptyList()
        } catch (e: Exception) {
            println(appString(R.string.auto_l10n_7e6a75508978, e.message))
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * Restores products, orders and customers, each only if its key is in the file. The parsed
     * list goes to Room and the raw JSON string to both compatibility stores, then CaldaRiaApp is
     * asked to refresh. A missing or unreadable file, blank content or any exception gives false;
     * lists restored before an exception stay restored.
     */
    fun restoreFromBackup(backupFile: File): Boolean {
        if (!backupFile.exists() || !backupFile.canRead()) {
            println("SharedPrefsHelper: 备份文件不存在或无法读取")
            return false
        }
        var fileInputStream: FileInputStream? = null
        var gzipInputStream: GZIPInputStream? = null
        try {
            fileInputStream = FileInputStream(backupFile)
            // 检查文件是否是GZIP压缩文件
            val jsonString = if (backupFile.name.endsWith(".gz")) {
                gzipInputStream = GZIPInputStream(fileInputStream)
                gzipInputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // 读取为普通文本
                fileInputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
            if (jsonString.isBlank()) {
                println("SharedPrefsHelper: 备份文件内容为空")
                return false
            }
            // Invalid JSON text throws here, and the catch below turns that into false.
            val backupData = JSONObject(jsonString)
            // 恢复商品数据
            if (backupData.has(KEY_PRODUCTS)) {
                val productsJson = backupData.getString(KEY_PRODUCTS)
                // The list is parsed only for Room; the compatibility copy written below is the
                // original string from the backup, not a re-serialization of the list.
                val products = parseProductsPayload(productsJson)
                // A Room failure is only logged; the JSON copy is still written, so a later load
                // can migrate it.
                if (!LocalPersistence.replaceProducts(products)) {
                    Log.w(TAG, "恢复商品写入 Room 失败，将保留兼容 JSON 供后续重试")
                }
                writeBusinessPayload(KEY_PRODUCTS, productsJson)
            }
            // 恢复订单数据
            if (backupData.has(KEY_ORDERS)) {
                val ordersJson = backupData.getString(KEY_ORDERS)
                val orders = parseOrdersPayload(ordersJson)
                if (!LocalPersistence.replaceOrders(orders)) {
                    Log.w(TAG, "恢复订单写入 Room 失败，将保留兼容 JSON 供后续重试")
                }
                writeBusinessPayload(KEY_ORDERS, ordersJson)
            }
            // 恢复客户数据
            if (backupData.has(KEY_CUSTOMERS)) {
                val customersJson = backupData.getString(KEY_CUSTOMERS)
                val customers = parseCustomersPayload(customersJson)
                if (!LocalPersistence.replaceCustomers(customers)) {
                    Log.w(TAG, "恢复客户写入 Room 失败，将保留兼容 JSON 供后续重试")
                }
                writeBusinessPayload(KEY_CUSTOMERS, customersJson)
            }
            // 刷新AgriBizApp中的数据
            CaldaRiaApp.refreshAllData()

            println("SharedPrefsHelper: 从备份文件恢复数据成功: ${backupFile.name}")
            return true
        } catch (e: Exception) {
            println(appString(R.string.auto_l10n_d6763f78e143, e.message))
            e.printStackTrace()
            return false
        } finally {
            // use has already closed the reader and the streams beneath it on the normal path.
            // These closes cover earlier failures, e.g. a .gz file that is not gzip data makes
            // GZIPInputStream throw before use runs, leaving the file stream open.
            try {
                gzipInputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                fileInputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only when the file existed and was deleted; a missing file, a failed delete or
     * an exception all give false.
     */
    fun deleteBackupFile(backupFile: File): Boolean {
        return try {
            if (backupFile.exists() && backupFile.delete()) {
                println("SharedPrefsHelper: 成功删除备份文件: ${backupFile.name}")
                true
            } else {
                println("SharedPrefsHelper: 无法删除备份文件: ${backupFile.name}")
                false
            }
        } catch (e: Exception) {
            println(appString(R.string.auto_l10n_71bd601aedff, e.message))
            e.printStackTrace()
            false
        }
    }

    /**
     * Reads the whole backup only to return its metadata object. Files without metadata get a
     * built object holding the file's modification time, an unknown-version text and legacy_backup
     * true. Null means the file was unreadable or not valid JSON.
     */
    fun extractBackupMetadata(backupFile: File): JSONObject? {
        if (!backupFile.exists() || !backupFile.canRead()) {
            return null
        }
        var fileInputStream: FileInputStream? = null
        var gzipInputStream: GZIPInputStream? = null
        try {
            fileInputStream = FileInputStream(backupFile)
            // 检查文件是否是GZIP压缩文件
            val jsonString = if (backupFile.name.endsWith(".gz")) {
                gzipInputStream = GZIPInputStream(fileInputStream)
                gzipInputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // 尝试读取为普通文本
                fileInputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }

            val backupData = JSONObject(jsonString)
            return if (backupData.has("metadata")) {
                backupData.getJSONObject("metadata")
            } else {
                // 兼容旧版本备份文件，返回基本信息
                JSONObject().apply {
                    put("backup_time", backupFile.lastModified())
                    put("app_version", "未知")
                    put("legacy_backup", true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            try {
                gzipInputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                fileInputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Merges the given orders into everything already stored rather than replacing it. Orders in
     * the argument replace stored orders with the same id, and stored orders not mentioned are
     * kept. Holding ordersLock makes this read-merge-write a single step for concurrent callers of
     * this method.
     */
    fun saveOrders(orders: List<Order>) {
        synchronized(ordersLock) {
            if (!::sharedPrefs.isInitialized) {
                Log.e(TAG, "sharedPrefs 未初始化，无法保存订单")
                return
            }
            // 读取现有订单作为基础
            val existingSnapshot = LocalPersistence.readOrderData()
            val existingJson = readBusinessPayload(KEY_ORDERS)
            // Before migration the stored set comes from the JSON copy. Text of length 2 or less,
            // such as [], counts as empty. An element that fails to parse is dropped, and an array
            // that fails to parse makes the stored set empty.
            val existingOrders = if (existingSnapshot.migrated) existingSnapshot.orders else try {
                if (!existingJson.isNullOrEmpty() && existingJson.length > 2) {
                    val existingArray = JSONArray(existingJson)
                    (0 until existingArray.length()).mapNotNull { i ->
                        try { parseOrderFromJson(existingArray.getJSONObject(i)) } catch (e: Exception) { null }
                    }
                } else emptyList()
            } catch (e: Exception) { emptyList() }
            // This set holds the ids of the incoming orders, so stored orders whose id appears in
            // it are dropped in favour of the incoming version.
            val existingOrderIds = orders.map { it.id }.toSet()
            // Example: stored A with updatedAt 100 and B, incoming A with updatedAt 90 and C. The
            // stored A is filtered out here, so the result is the incoming A, then C, then B. The
            // groupBy below only chooses among duplicates inside the incoming list, preferring the
            // largest updatedAt or else createdAt, and the first one on ties.
            val untouchedOrders = existingOrders.filter { it.id !in existingOrderIds }
            // 按订单 ID 去重（保留 updatedAt/createdAt 最新的版本）
            val mergedOrders = (orders + untouchedOrders)
                .groupBy { it.id }
                .map { (_, versions) -> versions.maxByOrNull { it.updatedAt ?: it.createdAt } ?: versions.first() }
            // Room receives the full merged list, and the same list is then serialized for the
            // compatibility copy, so both stores hold the same orders.
            val roomWritten = LocalPersistence.replaceOrders(mergedOrders)
            val compatibilityWritten = writeBusinessPayload(KEY_ORDERS, serializeOrdersToJson(mergedOrders))
            Log.d(TAG, "★★★ 订单落盘: 覆盖更新 ${orders.size} 个，保留旧条目 ${untouchedOrders.size} 个，共 ${mergedOrders.size} 个，Room=$roomWritten, 兼容快照=$compatibilityWritten")
            // This runs inside the lock, so a backup triggered here finishes before another
            // saveOrders call can start.
            checkAutoBackup()
        }
    }

    /**
     * Reads orders from the JSON compatibility copy only, never from Room. Text of length 2 or
     * less gives an empty list, and unparsable elements are dropped silently.
     */
    private fun loadOrdersInternal(): List<Order> {
        val jsonString = readBusinessPayload(KEY_ORDERS)
        if (jsonString.isNullOrEmpty() || jsonString.length <= 2) {
            return emptyList()
        }
        return try {
            val array = JSONArray(jsonString)
            (0 until array.length()).mapNotNull { i ->
                try { parseOrderFromJson(array.getJSONObject(i)) } catch (e: Exception) { null }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Called by restoreFromBackup. Unlike parseProductsPayload, it drops bad elements and
     * malformed text without logging anything.
     */
    private fun parseOrdersPayload(jsonString: String): List<Order> {
        return try {
            val array = JSONArray(jsonString)
            (0 until array.length()).mapNotNull { index ->
                runCatching { parseOrderFromJson(array.getJSONObject(index)) }.getOrNull()
            }
        } catch (error: Throwable) {
            emptyList()
        }
    }

    /**
     * Builds the compatibility JSON for orders. An order whose serialization throws is logged and
     * left out, so the array can hold fewer orders than the list.
     */
    private fun serializeOrdersToJson(orders: List<Order>): String {
        val array = JSONArray()
        orders.forEach { order ->
            try {
                        // 逐个保存订单，失败的订单单独跳过
                        val jsonObject = JSONObject().apply {
                            put("id", order.id)
                            put("orderNumber", order.orderNumber)
                            put("customerId", order.customerId)
                            put("customerName", order.customerName)
                            put("customerPhone", order.customerPhone)
                            put("storeName", order.storeName)
                            put("address", order.address)
                            put("totalAmount", order.totalAmount)
                            put("payStatus", order.payStatus)
                            put("status", order.status.name)
                            put("paymentStatus", order.paymentStatus.name)
                            put("paymentMethod", order.paymentMethod.name)
                            put("createdAt", order.createdAt)
                            // 仅在有值时保存更新时间
                            if (order.updatedAt != null) put("updatedAt", order.updatedAt)
                            // A null paidAmount is written as 0.0, so parseOrderFromJson reads it
                            // back as 0.0 rather than null, because the key is then present.
                            put("paidAmount", order.paidAmount ?: 0.0)
                            put("remarks", order.remarks ?: "")
                            // 仅保存非空的店铺和用户标识
                            if (!order.shopId.isNullOrBlank()) put("shopId", order.shopId)
                            if (!order.userId.isNullOrBlank()) put("userId", order.userId)
                            // 保存OrderItem
                            val orderItemsArray = JSONArray()
                            order.items.forEach { item ->
                                val itemObject = JSONObject().apply {
                                    put("id", item.id)
                                    put("productId", item.productId)
                                    put("productName", item.productName)
                                    put("price", item.price)
                                    put("quantity", item.quantity)
                                    put("unit", item.unit)
                                    put("subTotal", item.subTotal)
                                    put("isTemporaryNonStock", item.isTemporaryNonStock)
                                }
                                orderItemsArray.put(itemObject)
                            }
                            put("items", orderItemsArray)
                            // 保存DeliveryBatch
                            val deliveryBatchesArray = JSONArray()
                            order.deliveryBatches.forEach { batch ->
                                val batchObject = JSONObject().apply {
                                    put("id", batch.id)
                                    put("batchNumber", batch.batchNumber)
                                    put("orderId", batch.orderId)
                                    put("deliveryStatus", batch.deliveryStatus.name)
                                    put("deliveryPerson", batch.deliveryPerson)
                                    // org.json's put with a null value removes the key, so a batch
                                    // without a delivery time has no deliveryTime key, and
                                    // parseDeliveryBatches returns null for it.
                                    put("deliveryTime", batch.deliveryTime?.toEpochMilli())
                                    put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli())
                                    put("remarks", batch.remarks)
                                    put("deliveryRemarks", batch.deliveryRemarks)
                                    put("signatureImageUrl", batch.signatureImageUrl)
                                    put("signatureSignedAt", batch.signatureSignedAt)
                                    put("signatureSignerName", batch.signatureSignerName)
                                    put("signaturePhoneSuffix", batch.signaturePhoneSuffix)
                                    put("signatureSource", batch.signatureSource)
                                    put("taskId", batch.taskId)
                                    // status is written alongside deliveryStatus, and the parser
                                    // reads the two keys separately, with status falling back to
                                    // deliveryStatus.
                                    put("status", batch.status.name)
                                    put("batchId", batch.batchId)
                                    put("assignedDriver", batch.assignedDriver)
                                    put("vehicleNumber", batch.vehicleNumber)
                                    // Instants are stored as epoch milliseconds and rebuilt with
                                    // Instant.ofEpochMilli when parsed.
                                    put("creationTime", batch.creationTime.toEpochMilli())
                                    put("destinationAddress", batch.destinationAddress)
                                    put("customerName", batch.customerName)
                                    put("customerPhone", batch.customerPhone)
                                    // 保存配送批次的商品
                                    val batchItemsArray = JSONArray()
                                    batch.items.forEach { item ->
                                        val itemObject = JSONObject().apply {
                                            put("id", item.id)
                                            put("productId", item.productId)
                                            put("productName", item.productName)
                                            put("price", item.price)
                                            put("quantity", item.quantity)
                                            put("unit", item.unit)
                                            put("subTotal", item.subTotal)
                                            put("isTemporaryNonStock", item.isTemporaryNonStock)
                                        }
                                        batchItemsArray.put(itemObject)
                                    }
                                    put("items", batchItemsArray)
                                    // 保存配送凭证
                                    val proofsArray = JSONArray()
                                    batch.deliveryProofs.forEach { proof ->
                                        val proofObject = JSONObject().apply {
                                            put("id", proof.id)
                                            put("batchId", proof.batchId)
                                            put("photoUrl", proof.photoUrl)
                                            put("uploadTime", proof.uploadTime)
                                            put("location", proof.location)
                                            put("note", proof.note)
                                            put("type", proof.type)
                                        }
                                        proofsArray.put(proofObject)
                                    }
                                    put("deliveryProofs", proofsArray)
                                }
                                deliveryBatchesArray.put(batchObject)
                            }
                            put("deliveryBatches", deliveryBatchesArray)
                            // 保存PaperReceipt
                            val paperReceiptsArray = JSONArray()
                            order.paperReceipts.forEach { receipt ->
                                val receiptObject = JSONObject().apply {
                                    put("id", receipt.id)
                                    put("photoUri", receipt.photoUri)
                                    put("uploadDate", receipt.uploadDate)
                                    put("description", receipt.description)
                                    put("orderId", receipt.orderId)
                                }
                                paperReceiptsArray.put(receiptObject)
                            }
                            put("paperReceipts", paperReceiptsArray)
                            // 保存ReturnRecord
                            val returnRecordsArray = JSONArray()
                            order.returnRecords.forEach { returnRecord ->
                                val returnRecordObject = JSONObject().apply {
                                    put("id", returnRecord.id)
                                    put("orderId", returnRecord.orderId)
                                    put("createdAt", returnRecord.createdAt)
                                    put("remark", returnRecord.remark)
                                    // 保存退货商品
                                    val returnItemsArray = JSONArray()
                                    returnRecord.items.forEach { item ->
                                        val itemObject = JSONObject().apply {
                                            put("orderItemId", item.orderItemId)
                                            put("productName", item.productName)
                                            put("quantity", item.quantity)
                                            put("unit", item.unit)
                                        }
                                        returnItemsArray.put(itemObject)
                                    }
                                    put("items", returnItemsArray)
                                    // 保存退货凭证
                                    val returnProofsArray = JSONArray()
                                    returnRecord.proofs.forEach { proof ->
                                        val proofObject = JSONObject().apply {
                                            put("id", proof.id)
                                            put("photoUrl", proof.photoUrl)
                                            put("uploadTime", proof.uploadTime)
                                            put("note", proof.note)
                                        }
                                        returnProofsArray.put(proofObject)
                                    }
                                    put("proofs", returnProofsArray)
                                }
                                returnRecordsArray.put(returnRecordObject)
                            }
                            put("returnRecords", returnRecordsArray)
                            // 保存RestockRecord
                            val restockRecordsArray = JSONArray()
                            order.restockRecords.forEach { restockRecord ->
                                val restockRecordObject = JSONObject().apply {
                                    put("id", restockRecord.id)
                                    put("orderId", restockRecord.orderId)
                                    put("createdAt", restockRecord.createdAt)
                                    // 保存加货商品
                                    val restockItemsArray = JSONArray()
                                    restockRecord.items.forEach { item ->
                                        val itemObject = JSONObject().apply {
                                            put("orderItemId", item.orderItemId)
                                            put("productName", item.productName)
                                            put("price", item.price)
                                            put("quantity", item.quantity)
                                            put("unit", item.unit)
                                        }
                                        restockItemsArray.put(itemObject)
                                    }
                                    put("items", restockItemsArray)
                                }
                                restockRecordsArray.put(restockRecordObject)
                            }
                            put("restockRecords", restockRecordsArray)
                            // Payment records, snapshots and operation logs use converters defined
                            // with their models; the matching parse functions are called in
                            // parseOrderFromJson.
                            put("paymentRecords", order.paymentRecords.toPaymentRecordJsonArray())
                            put("snapshots", order.snapshots.toOrderSnapshotJsonArray())
                            put("operationLogs", order.operationLogs.toOrderOperationLogJsonArray())
                            put("isDeleted", order.isDeleted)
                        }
                        array.put(jsonObject)
            } catch (e: Exception) {
                Log.e(TAG, "序列化订单失败: ${order.orderNumber}", e)
                // 继续保存其他订单，不中断整个流程
            }
        }
        return array.toString()
    }

    /**
     * Works like loadProducts: it returns Room data when migrated, otherwise parses the JSON copy
     * element by element, logs each order and migrates the result. A missing or empty snapshot
     * migrates an empty list. Text that is not a JSON array returns an empty list without calling
     * migrateOrders.
     */
    fun loadOrders(): List<Order> {
        val snapshot = LocalPersistence.readOrderData()
        if (snapshot.migrated) {
            Log.d(TAG, "★★★ 从 Room 加载 ${snapshot.orders.size} 个订单")
            return snapshot.orders
        }
        val jsonString = readBusinessPayload(KEY_ORDERS)
        Log.d(TAG, "★★★ 加载订单: JSON长度=${jsonString?.length ?: 0}")
        if (jsonString.isNullOrEmpty()) {
            Log.w(TAG, "★★★ 没有找到订单数据！")
            LocalPersistence.migrateOrders(emptyList(), emptyList())
            return emptyList()
        }
        return try {
            val orders = mutableListOf<Order>()
            val jsonArray = JSONArray(jsonString)
            Log.d(TAG, "★★★ JSON数组长度: ${jsonArray.length()}")
            for (i in 0 until jsonArray.length()) {
                try {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val order = parseOrderFromJson(jsonObject)
                    orders.add(order)
                    Log.d(TAG, "★★★ 解析订单[$i]: ${order.orderNumber}, shopId=${order.shopId}, userId=${order.userId}")
                } catch (e: Exception) {
                    Log.e(TAG, "解析订单[$i]失败: ${e.message}")
                    e.printStackTrace()
                }
            }
            // The second argument is an empty list here, whereas the product migration passes
            // legacy deleted ids.
            LocalPersistence.migrateOrders(orders, emptyList())
            Log.d(TAG, "★★★ 成功加载并迁移 ${orders.size} 个订单")
            orders
        } catch (e: Exception) {
            Log.e(TAG, "加载订单数据失败: ${e.message}")
            e.printStackTrace()
            emptyList()
        }
    }
    /**
     * 通用的字符串字段解析函数
     * 处理JSON字段可能是字符串或包含isString标记的JSONObject的情况
     */
    private fun parseStringField(json: JSONObject, fieldName: String, defaultValue: String = ""): String {
        return try {
            val fieldValue = json.opt(fieldName)
            // Example: "abc" gives abc; an object with isString true and content "abc" gives abc;
            // any other object gives its JSON text; 42 gives "42"; a missing key gives
            // defaultValue. JSON null is not treated as missing and yields the text null.
            when {
                fieldValue == null -> defaultValue
                fieldValue is String -> fieldValue
                fieldValue is JSONObject -> {
                    when {
                        fieldValue.optBoolean("isString", false) -> fieldValue.optString("content", defaultValue)
                        else -> fieldValue.toString()
                    }
                }
                else -> fieldValue.toString()
            }
        } catch (e: Exception) {
            defaultValue
        }
    }
    /**
     * 通用的数字字段解析函数
     */
    private fun parseDoubleField(json: JSONObject, fieldName: String, defaultValue: Double = 0.0): Double {
        return try {
            val fieldValue = json.opt(fieldName)
            // Example: 3 gives 3.0; "2.5" gives 2.5; "abc" or a boolean gives defaultValue; an
            // object with content "7" gives 7.0; an object without content gives defaultValue.
            when {
                fieldValue == null -> defaultValue
                fieldValue is Number -> fieldValue.toDouble()
                fieldValue is String -> fieldValue.toDoubleOrNull() ?: defaultValue
                fieldValue is JSONObject -> {
                    if (fieldValue.has("content")) {
                        fieldValue.optString("content", "0").toDoubleOrNull() ?: defaultValue
                    } else {
                        defaultValue
                    }
                }
                else -> defaultValue
            }
        } catch (e: Exception) {
            defaultValue
        }
    }
    /**
     * Rebuilds an Order while tolerating partial data. Each item, batch, receipt and record is
     * parsed on its own and skipped on failure, and missing strings become empty. createdAt
     * defaults to now, and an updatedAt of 0 or absent becomes null. paidAmount is null only when
     * its key is missing. An exception that escapes these guards reaches the caller, which skips
     * the order.
     */
    private fun parseOrderFromJson(jsonObject: JSONObject): Order {
        val itemsArray = jsonObject.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<OrderItem>()
        for (i in 0 until itemsArray.length()) {
            try {
                val itemJson = itemsArray.getJSONObject(i)

                // 使用通用解析函数处理可能的不同格式
                val price = parseDoubleField(itemJson, "price", 0.0)
                val quantity = parseDoubleField(itemJson, "quantity", 0.0)
                val subTotal = parseDoubleField(itemJson, "subTotal", price * quantity)

                // An item without an id gets a fresh random UUID on every parse, so its id changes
                // between loads until the order is saved again.
                val orderItem = OrderItem(
                    id = parseStringField(itemJson, "id", java.util.UUID.randomUUID().toString()),
                    productId = parseStringField(itemJson, "productId"),
                    productName = parseStringField(itemJson, "productName"),
                    price = price,
                    quantity = quantity,
                    unit = parseStringField(itemJson, "unit"),
                    subTotal = subTotal,
                    isTemporaryNonStock = itemJson.optBoolean("isTemporaryNonStock", false)
                )
                items.add(orderItem)
            } catch (e: Exception) {
                Log.w("SharedPrefsHelper", "解析订单项失败: ${e.message}")
                // 继续处理下一个项目
            }
        }
        // Missing sub-arrays are replaced by empty ones, so each helper always receives an array.
        val batchesArray = jsonObject.optJSONArray("deliveryBatches") ?: JSONArray()
        val deliveryBatches = parseDeliveryBatches(batchesArray)
        val receiptsArray = jsonObject.optJSONArray("paperReceipts") ?: JSONArray()
        val paperReceipts = parsePaperReceipts(receiptsArray)
        // 解析退货记录
        val returnRecordsArray = jsonObject.optJSONArray("returnRecords") ?: JSONArray()
        val returnRecords = parseReturnRecords(returnRecordsArray)
        val restockRecordsArray = jsonObject.optJSONArray("restockRecords") ?: JSONArray()
        val restockRecords = parseRestockRecords(restockRecordsArray)
        val paymentRecords = parsePaymentRecords(jsonObject.optJSONArray("paymentRecords"))
        val snapshots = parseOrderSnapshots(jsonObject.optJSONArray("snapshots"))
        // Enum fields fall back to PENDING, UNPAID and CASH both when the key is missing and when
        // the stored name is not a value of the enum.
        val statusString = jsonObject.optString("status", "PENDING")
        val status = try {
            OrderStatus.valueOf(statusString)
        } catch (e: Exception) {
            OrderStatus.PENDING
        }
        val paymentStatusString = jsonObject.optString("paymentStatus", "UNPAID")
        val paymentStatus = try {
            PaymentStatus.valueOf(paymentStatusString)
        } catch (e: Exception) {
            PaymentStatus.UNPAID
        }
        val paymentMethodString = jsonObject.optString("paymentMethod", "CASH")
        val paymentMethod = try {
            PaymentMethod.valueOf(paymentMethodString)
        } catch (e: Exception) {
            PaymentMethod.CASH
        }
        // 使用通用解析函数处理所有字符串字段
        return Order(
            id = parseStringField(jsonObject, "id"),
            orderNumber = parseStringField(jsonObject, "orderNumber"),
            customerId = parseStringField(jsonObject, "customerId"),
            customerName = parseStringField(jsonObject, "customerName"),
            customerPhone = parseStringField(jsonObject, "customerPhone"),
            address = parseStringField(jsonObject, "address"),
            items = items,
            totalAmount = parseDoubleField(jsonObject, "totalAmount", 0.0),
            status = status,
            createdAt = jsonObject.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = jsonObject.optLong("updatedAt").takeIf { it > 0L },
            remarks = parseStringField(jsonObject, "remarks"),
            paymentStatus = paymentStatus,
            paymentMethod = paymentMethod,
            storeName = parseStringField(jsonObject, "storeName"),
            payStatus = jsonObject.optBoolean("payStatus", false),
            deliveryBatches = deliveryBatches,
            paidAmount = if (jsonObject.has("paidAmount")) parseDoubleField(jsonObject, "paidAmount", 0.0) else null,
            paperReceipts = paperReceipts,
            returnRecords = returnRecords,
            restockRecords = restockRecords,
            paymentRecords = paymentRecords,
            snapshots = snapshots,
operationLogs = parseOrderOperationLogs(jsonObject.optJSONArray("operationLogs")),
            shopId = parseStringField(jsonObject, "shopId").takeIf { it.isNotBlank() },
            userId = parseStringField(jsonObject, "userId").takeIf { it.isNotBlank() },
            isDeleted = jsonObject.optBoolean("isDeleted", false)
        )
    }
    /**
     * Parses delivery batches with recovery at two levels: a bad item or proof is skipped inside
     * its batch, and a bad batch is skipped in the list. Defaults fill every missing field. For
     * example, batchNumber becomes the position plus one, so index 0 gives 1, and batchId becomes
     * the batch id.
     */
    private fun parseDeliveryBatches(batchesArray: JSONArray): List<DeliveryBatch> {
        val deliveryBatches = mutableListOf<DeliveryBatch>()
        for (i in 0 until batchesArray.length()) {
            try {
                val batchJson = batchesArray.getJSONObject(i)
                // 处理配送批次商品
                val itemsArray = batchJson.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<OrderItem>()
                for (j in 0 until itemsArray.length()) {
                    try {
                        val itemJson = itemsArray.getJSONObject(j)

                        // 使用通用解析函数处理可能的不同格式
                        val price = parseDoubleField(itemJson, "price", 0.0)
                        val quantity = parseDoubleField(itemJson, "quantity", 0.0)
                        val subTotal = parseDoubleField(itemJson, "subTotal", price * quantity)

                        // Batch items default productName to a fixed text, while top-level order
                        // items default it to an empty string.
                        val orderItem = OrderItem(
                            id = parseStringField(itemJson, "id", java.util.UUID.randomUUID().toString()),
                            productId = parseStringField(itemJson, "productId"),
                            productName = parseStringField(itemJson, "productName", "未知商品"),
                            price = price,
                            quantity = quantity,
                            unit = parseStringField(itemJson, "unit"),
                            subTotal = subTotal,
                            isTemporaryNonStock = itemJson.optBoolean("isTemporaryNonStock", false)
                        )
                        items.add(orderItem)
                    } catch (e: Exception) {
                        Log.w("SharedPrefsHelper", "解析批次商品项失败: ${e.message}")
                        // 继续处理下一个项目
                    }
                }
                // 处理配送凭证
                val proofsArray = batchJson.optJSONArray("deliveryProofs") ?: JSONArray()
                val deliveryProofs = mutableListOf<DeliveryProof>()
                for (k in 0 until proofsArray.length()) {
                    try {
                        val proofJson = proofsArray.getJSONObject(k)
                        // Proof type treats blank and the literal text null as absent.
                        val proof = DeliveryProof(
                            id = proofJson.optString("id", java.util.UUID.randomUUID().toString()),
                            batchId = proofJson.optString("batchId", ""),
                            photoUrl = proofJson.optString("photoUrl", ""),
                            uploadTime = proofJson.optLong("uploadTime", System.currentTimeMillis()),
                            location = proofJson.optString("location", ""),
                            note = proofJson.optString("note", ""),
                            type = proofJson.optString("type", "").takeIf { it.isNotBlank() && it != "null" }
                        )
                        deliveryProofs.add(proof)
                    } catch (e: Exception) {
                        Log.w("SharedPrefsHelper", "解析配送凭证失败: ${e.message}")
                        // 继续处理下一个项目
                    }
                }
                // 解析配送时间
                val deliveryTime = if (batchJson.has("deliveryTime") && !batchJson.isNull("deliveryTime")) {
                    batchJson.optLong("deliveryTime", 0).takeIf { it > 0 }
                } else null
                val actualDeliveryTime = if (batchJson.has("actualDeliveryTime") && !batchJson.isNull("actualDeliveryTime")) {
                    batchJson.optLong("actualDeliveryTime", 0).takeIf { it > 0 }
                } else null
                // 统一使用deliveryStatus字段，兼容旧版本的status字段
                val deliveryStatusString = batchJson.optString("deliveryStatus", null)
                    ?: batchJson.optString("status", "PENDING") // 向后兼容
                // 安全解析 DeliveryStatus 枚举
                val deliveryStatus = try {
                    // deliveryStatus is read first, and the status key only when deliveryStatus is
                    // absent, because optString with a null fallback returns null for a missing
                    // key. For example, a batch holding only status PENDING gives PENDING. An
                    // unknown name is logged and gives PENDING.
                    DeliveryStatus.valueOf(deliveryStatusString)
                } catch (e: Exception) {
                    Log.w("SharedPrefsHelper", "无法解析配送状态: $deliveryStatusString，使用默认值 PENDING")
                    DeliveryStatus.PENDING
                }
                // A missing id is replaced by a random one, which is also the default batchId, so
                // the two match for such a batch.
                val id = batchJson.optString("id", java.util.UUID.randomUUID().toString())
                val batch = DeliveryBatch(
                    id = id,
                    batchNumber = batchJson.optInt("batchNumber", i + 1),
                    orderId = batchJson.optString("orderId", ""),
                    items = items,
                    deliveryStatus = deliveryStatus,
                    deliveryPerson = batchJson.optString("deliveryPerson", "").takeIf { it.isNotBlank() },
                    deliveryTime = deliveryTime?.let { Instant.ofEpochMilli(it) },
                    actualDeliveryTime = actualDeliveryTime?.let { Instant.ofEpochMilli(it) },
                    deliveryProofs = deliveryProofs,
                    remarks = batchJson.optString("remarks", ""),
                    deliveryRemarks = batchJson.optString("deliveryRemarks", ""),
                    taskId = batchJson.optString("taskId", "").takeIf { it.isNotBlank() && it != "null" },
                    signatureImageUrl = batchJson.optString("signatureImageUrl", "")
                        .takeIf { it.isNotBlank() && it != "null" },
                    signatureSignedAt = batchJson.optLong("signatureSignedAt", 0L)
                        .takeIf { it > 0L },
                    signatureSignerName = batchJson.optString("signatureSignerName", "")
                        .takeIf { it.isNotBlank() && it != "null" },
                    signaturePhoneSuffix = batchJson.optString("signaturePhoneSuffix", "")
                        .takeIf { it.isNotBlank() && it != "null" },
                    signatureSource = batchJson.optString("signatureSource", "")
                        .takeIf { it.isNotBlank() && it != "null" },
                    batchId = batchJson.optString("batchId", id),
                    status = try {
                        // The separate status field defaults to deliveryStatus and falls back to
                        // it on an invalid name, so the two differ only when both keys hold
                        // different valid names.
                        val statusStr = batchJson.optString("status", deliveryStatus.name)
                        DeliveryStatus.valueOf(statusStr)
                    } catch (e: Exception) {
                        deliveryStatus
                    },
                    assignedDriver = batchJson.optString("assignedDriver", batchJson.optString("deliveryPerson", "")),
                    vehicleNumber = batchJson.optString("vehicleNumber", ""),
                    creationTime = Instant.ofEpochMilli(batchJson.optLong("creationTime", System.currentTimeMillis())),
                    destinationAddress = batchJson.optString("destinationAddress", ""),
                    customerName = batchJson.optString("customerName", ""),
                    customerPhone = batchJson.optString("customerPhone", "")
                )
                deliveryBatches.add(batch)
                Log.d("SharedPrefsHelper", "★★★ 成功解析批次: ${id}, 状态=${batch.deliveryStatus}, 商品数=${items.size}, 凭证数=${deliveryProofs.size}")
            } catch (e: Exception) {
                Log.e("SharedPrefsHelper", "解析配送批次[$i]失败: ${e.message}")
                e.printStackTrace()
                // 继续处理下一个批次
            }
        }
        return deliveryBatches
    }
    /**
     * Missing receipt ids get random UUIDs and a missing uploadDate becomes the current time, so
     * these values change between loads of the same data.
     */
    private fun parsePaperReceipts(receiptsArray: JSONArray): List<PaperReceipt> {
        val paperReceipts = mutableListOf<PaperReceipt>()
        for (i in 0 until receiptsArray.length()) {
            try {
                val receiptJson = receiptsArray.getJSONObject(i)
                val receipt = PaperReceipt(
                    id = receiptJson.optString("id", java.util.UUID.randomUUID().toString()),
                    photoUri = receiptJson.optString("photoUri", ""),
                    uploadDate = receiptJson.optLong("uploadDate", System.currentTimeMillis()),
                    description = receiptJson.optString("description", ""),
                    orderId = receiptJson.optString("orderId", "")
                )
                paperReceipts.add(receipt)
            } catch (e: Exception) {
                Log.w("SharedPrefsHelper", "解析纸质票据失败: ${e.message}")
                // 继续处理下一个票据
            }
        }
        return paperReceipts
    }

    /**
     * Return items and proofs that fail are skipped without logging; only a failing record is
     * logged, and missing ids and times get random UUIDs and the current time.
     */
    private fun parseReturnRecords(returnArray: JSONArray): List<ReturnRecord> {
        val records = mutableListOf<ReturnRecord>()
        for (i in 0 until returnArray.length()) {
            try {
                val recordJson = returnArray.getJSONObject(i)

                // 解析退货商品
                val itemsArray = recordJson.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<ReturnItem>()
                for (j in 0 until itemsArray.length()) {
                    try {
                        val itemJson = itemsArray.getJSONObject(j)
                        val item = ReturnItem(
                            orderItemId = itemJson.optString("orderItemId", ""),
                            productName = itemJson.optString("productName", ""),
                            quantity = itemJson.optDouble("quantity", 0.0),
                            unit = itemJson.optString("unit", "")
                        )
                        items.add(item)
                    } catch (e: Exception) {
                        // 跳过无效的退货商品
                    }
                }

                // 解析退货凭证
                val proofsArray = recordJson.optJSONArray("proofs") ?: JSONArray()
                val proofs = mutableListOf<ReturnProof>()
                for (k in 0 until proofsArray.length()) {
                    try {
                        val proofJson = proofsArray.getJSONObject(k)
                        val proof = ReturnProof(
                            id = proofJson.optString("id", java.util.UUID.randomUUID().toString()),
                            photoUrl = proofJson.optString("photoUrl", ""),
                            uploadTime = proofJson.optLong("uploadTime", System.currentTimeMillis()),
                            note = proofJson.optString("note", "")
                        )
                        proofs.add(proof)
                    } catch (e: Exception) {
                        // 跳过无效的退货凭证
                    }
                }

                // 创建退货记录
                val record = ReturnRecord(
                    id = recordJson.optString("id", java.util.UUID.randomUUID().toString()),
                    orderId = recordJson.optString("orderId", ""),
                    items = items,
                    createdAt = recordJson.optLong("createdAt", System.currentTimeMillis()),
                    remark = recordJson.optString("remark", ""),
                    proofs = proofs
                )
                records.add(record)
            } catch (e: Exception) {
                Log.w("SharedPrefsHelper", "解析退货记录失败: ${e.message}")
                // 继续处理下一个退货记录
            }
        }
        return records
    }

    /**
     * Same layout as the return records, but without proofs or remark; restock items also carry a
     * price that defaults to 0.0.
     */
    private fun parseRestockRecords(restockArray: JSONArray): List<RestockRecord> {
        val records = mutableListOf<RestockRecord>()
        for (i in 0 until restockArray.length()) {
            try {
                val recordJson = restockArray.getJSONObject(i)
                val itemsArray = recordJson.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<RestockItem>()
                for (j in 0 until itemsArray.length()) {
                    try {
                        val itemJson = itemsArray.getJSONObject(j)
                        val item = RestockItem(
                            orderItemId = itemJson.optString("orderItemId", ""),
                            productName = itemJson.optString("productName", ""),
                            quantity = itemJson.optDouble("quantity", 0.0),
                            unit = itemJson.optString("unit", ""),
                            price = itemJson.optDouble("price", 0.0)
                        )
                        items.add(item)
                    } catch (e: Exception) {
                        // 跳过无效的加货商品
                    }
                }
                val record = RestockRecord(
                    id = recordJson.optString("id", java.util.UUID.randomUUID().toString()),
                    orderId = recordJson.optString("orderId", ""),
                    items = items,
                    createdAt = recordJson.optLong("createdAt", System.currentTimeMillis())
                )
                records.add(record)
            } catch (e: Exception) {
                Log.w("SharedPrefsHelper", "解析加货记录失败: ${e.message}")
            }
        }
        return records
    }
    // 客户数据的JSON保存
    fun saveCustomers(customers: List<Customer>) {
        // Writes Room first, then the JSON copy of the same list; the Room result only appears in
        // the log.
        val roomWritten = LocalPersistence.replaceCustomers(customers)
        val array = JSONArray()
        customers.forEach { customer ->
            val jsonObject = JSONObject().apply {
                // The nullable user, shop and avatar fields use JSONObject.NULL so their keys
                // remain; tags and orderIds become JSON arrays that toStringList reads back.
                put("idCardNumber", customer.idCardNumber)
                put("id", customer.id)
                put("name", customer.name)
                put("phone", customer.phone)
                put("address", customer.address)
                put("type", customer.type)
                put("notes", customer.notes)
                put("hasDebt", customer.hasDebt)
                put("userId", customer.userId ?: JSONObject.NULL)
                put("shopId", customer.shopId ?: JSONObject.NULL)
                put("avatarUrl", customer.avatarUrl ?: JSONObject.NULL)
                put("tags", JSONArray(customer.tags))
                put("updatedAt", customer.updatedAt)
                put("isDeleted", customer.isDeleted)
                put("orderIds", JSONArray(customer.orderIds))
            }
            array.put(jsonObject)
        }
        println("SharedPrefsHelper: 正在保存 ${customers.size} 个客户到SharedPreferences")
        val jsonString = array.toString()
        writeBusinessPayload(KEY_CUSTOMERS, jsonString)
        println("SharedPrefsHelper: 客户数据保存完成，JSON长度: ${jsonString.length}, Room=$roomWritten")
        // Only the product, order and customer saves reach the backup check; the notes and
        // agri-service saves do not.
        checkAutoBackup()
    }

    /**
     * Follows the same flow as loadProducts: Room when migrated, otherwise parse the JSON copy and
     * migrate it. With no snapshot, an empty list is migrated.
     */
    fun loadCustomers(): List<Customer> {
        val snapshot = LocalPersistence.readCustomerData()
        if (snapshot.migrated) {
            println("SharedPrefsHelper: 从 Room 加载 ${snapshot.customers.size} 个客户")
            return snapshot.customers
        }
        val jsonString = readBusinessPayload(KEY_CUSTOMERS) ?: run {
            LocalPersistence.migrateCustomers(emptyList())
            return emptyList()
        }
        val customers = parseCustomersPayload(jsonString)
        val migrated = LocalPersistence.migrateCustomers(customers)
        println("SharedPrefsHelper: 客户 Room 迁移=$migrated")
        return customers
    }

    /**
     * Each element is parsed independently. id and name are required, so an element missing either
     * is logged and skipped. Malformed array text logs an error and yields an empty list.
     */
    private fun parseCustomersPayload(jsonString: String): List<Customer> = try {
        val array = JSONArray(jsonString)
        (0 until array.length()).mapNotNull { index ->
            runCatching {
                val jsonObject = array.getJSONObject(index)
                // idCardNumber maps the literal text null, which is how a JSON null reads, to an
                // empty string; the nullable ids use optNullableString, and type defaults to a
                // fixed text when absent.
                Customer(
                    idCardNumber = jsonObject.optString("idCardNumber", "").takeIf { it != "null" } ?: "",
                    id = jsonObject.getString("id"),
                    name = jsonObject.getString("name"),
                    phone = jsonObject.optString("phone"),
                    address = jsonObject.optString("address"),
                    type = jsonObject.optString("type", "零售户"),
                    notes = jsonObject.optString("notes"),
                    hasDebt = jsonObject.optBoolean("hasDebt"),
                    orderIds = toStringList(jsonObject.optJSONArray("orderIds")),
                    avatarUrl = optNullableString(jsonObject, "avatarUrl"),
                    tags = toStringList(jsonObject.optJSONArray("tags")),
                    shopId = optNullableString(jsonObject, "shopId"),
                    userId = optNullableString(jsonObject, "userId"),
                    updatedAt = jsonObject.optLong("updatedAt", 0L),
                    isDeleted = jsonObject.optBoolean("isDeleted")
                )
            }.onFailure { error -> Log.w(TAG, "跳过无法解析的客户[$index]", error) }.getOrNull()
        }
    } catch (error: Throwable) {
        Log.e(TAG, "解析客户数据失败", error)
        emptyList()
    }

    fun saveNotes(notes: List<Note>) {
        // Unlike the product and customer saves, notes do not trigger a backup check; a Room
        // failure is logged only after the JSON copy is written.
        val roomWritten = LocalPersistence.replaceNotes(notes)
        val array = JSONArray()
        notes.forEach { note ->
            val jsonObject = JSONObject().apply {
                put("id", note.id)
                put("title", note.title)
                put("content", note.content)
                put("isPinned", note.isPinned)
                put("shopId", note.shopId ?: JSONObject.NULL)
                put("userId", note.userId ?: JSONObject.NULL)
                put("createdAt", note.createdAt)
                put("updatedAt", note.updatedAt)
                put("isDeleted", note.isDeleted)
            }
            array.put(jsonObject)
        }
        val jsonString = array.toString()
        writeBusinessPayload(KEY_NOTES, jsonString)
        if (!roomWritten) Log.w(TAG, "记事本写入 Room 失败，已保留兼容 JSON")
    }

    /**
     * Returns Room data when migrated. Otherwise it parses the JSON copy, migrates whatever parsed
     * and returns it. updatedAt falls back to createdAt, and a blank or null-text shop or user id
     * becomes null.
     */
    fun loadNotes(): List<Note> {
        val snapshot = LocalPersistence.readNoteData()
        if (snapshot.migrated) return snapshot.notes
        val jsonString = readBusinessPayload(KEY_NOTES) ?: run {
            LocalPersistence.migrateNotes(emptyList())
            return emptyList()
        }
        val notes = mutableListOf<Note>()
        // The whole loop shares one try, so the first bad element ends parsing. For example, with
        // elements 1 and 3 valid and element 2 missing its id, only element 1 is kept and
        // migrated.
        try {
            val array = JSONArray(jsonString)
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                notes.add(
                    Note(
                        id = jsonObject.getString("id"),
                        title = jsonObject.optString("title", ""),
                        content = jsonObject.optString("content", ""),
                        isPinned = jsonObject.optBoolean("isPinned", false),
                        shopId = jsonObject.optString("shopId").takeIf { it.isNotBlank() && it != "null" },
                        userId = jsonObject.optString("userId").takeIf { it.isNotBlank() && it != "null" },
                        createdAt = jsonObject.optLong("createdAt", 0L),
                        updatedAt = jsonObject.optLong("updatedAt", jsonObject.optLong("createdAt", 0L)),
                        isDeleted = jsonObject.optBoolean("isDeleted", false)
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载记事本数据失败", e)
        }
        LocalPersistence.migrateNotes(notes)
        return notes
    }

    fun saveAgriServiceCases(cases: List<AgriServiceCase>) {
        // Writes Room, then a JSON copy with nested records, photos and product-usage lists; no
        // backup check follows.
        val roomWritten = LocalPersistence.replaceAgriServiceCases(cases)
        val array = JSONArray()
        cases.forEach { case ->
            val obj = JSONObject().apply {
                put("id", case.id)
                put("customerId", case.customerId)
                put("customerName", case.customerName)
                put("customerPhone", case.customerPhone)
                put("customerAddress", case.customerAddress)
                put("fieldName", case.fieldName)
                put("cropName", case.cropName)
                put("cropVariety", case.cropVariety)
                put("fieldArea", case.fieldArea)
                put("growthStage", case.growthStage)
                put("issueType", case.issueType)
                put("title", case.title)
                put("status", case.status)
                // The resolved values are stored under workflowStatus, effectStatus and
                // completenessStatus, and loading reads them back into the plain fields of the
                // case.
                put("workflowStatus", case.resolvedWorkflowStatus)
                put("effectStatus", case.resolvedEffectStatus)
                put("completenessStatus", case.resolvedCompletenessStatus)
                put("assigneeName", case.assigneeName)
                put("nextFollowUpAt", case.nextFollowUpAt ?: JSONObject.NULL)
                put("shopId", case.shopId ?: JSONObject.NULL)
                put("userId", case.userId ?: JSONObject.NULL)
                put("createdAt", case.createdAt)
                put("updatedAt", case.updatedAt)
                put("isDeleted", case.isDeleted)
                val recordsArray = JSONArray()
                case.records.forEach { record ->
                    val recordObj = JSONObject().apply {
                        put("id", record.id)
                        put("serviceTime", record.serviceTime)
                        put("type", record.type)
                        put("description", record.description)
                        put("solution", record.solution)
                        put("feedback", record.feedback)
                        put("result", record.result)
                        put("imageUrls", JSONArray(record.imageUrls))
                        put("photos", JSONArray().apply {
                            record.photos.forEach { photo ->
                                put(JSONObject().apply {
                                    put("id", photo.id)
                                    put("url", photo.url)
                                    put("capturedAtDevice", photo.capturedAtDevice)
                                    put("receivedAtServer", photo.receivedAtServer ?: JSONObject.NULL)
                                    put("address", photo.address)
                                    put("addressSource", photo.addressSource)
                                    put("latitude", photo.latitude ?: JSONObject.NULL)
                                    put("longitude", photo.longitude ?: JSONObject.NULL)
                                    put("coordinateType", photo.coordinateType)
                                    put("localUri", photo.localUri ?: JSONObject.NULL)
                                    put("uploadState", photo.uploadState)
                                    put("isDeleted", photo.isDeleted)
                                    put("stage", photo.stage)
                                })
                            }
                        })
                        put("photoAddress", record.photoAddress)
                        put("photoTakenAt", record.photoTakenAt)
                        put("productIds", JSONArray(record.productIds))
                        put("productNames", JSONArray(record.productNames))
                        put("nodeType", record.nodeType)
                        put("operatorName", record.operatorName)
                        put("severity", record.severity)
                        put("affectedScope", record.affectedScope)
                        put("diagnosis", record.diagnosis)
                        put("diagnosisBasis", record.diagnosisBasis)
                        put("recommendationItems", toAgriProductUsageJson(record.recommendationItems))
                        put("actualUsageItems", toAgriProductUsageJson(record.actualUsageItems))
                        put("updatedAt", record.updatedAt)
                        put("isDeleted", record.isDeleted)
                    }
                    recordsArray.put(recordObj)
                }
                put("records", recordsArray)
            }
            array.put(obj)
        }
        val jsonString = array.toString()
        writeBusinessPayload(KEY_AGRI_SERVICE_CASES, jsonString)
        if (!roomWritten) Log.w(TAG, "农技服务写入 Room 失败，已保留兼容 JSON")
    }

    /**
     * One bad case or record, such as a record without an id, sends the whole load to the catch,
     * which migrates and returns an empty list. In the product and customer loads, only the bad
     * element is skipped.
     */
    fun loadAgriServiceCases(): List<AgriServiceCase> {
        val snapshot = LocalPersistence.readAgriServiceData()
        if (snapshot.migrated) return snapshot.cases
        val jsonString = readBusinessPayload(KEY_AGRI_SERVICE_CASES) ?: run {
            LocalPersistence.migrateAgriServiceCases(emptyList())
            return emptyList()
        }
        return try {
            val array = JSONArray(jsonString)
            val cases = mutableListOf<AgriServiceCase>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val recordsArray = obj.optJSONArray("records") ?: JSONArray()
                val records = mutableListOf<AgriServiceRecord>()
                for (j in 0 until recordsArray.length()) {
                    val recordObj = recordsArray.getJSONObject(j)
                    // Record times cascade: photoTakenAt and updatedAt default to serviceTime,
                    // which itself defaults to 0.
                    records.add(
                        AgriServiceRecord(
                            id = recordObj.getString("id"),
                            serviceTime = recordObj.optLong("serviceTime"),
                            type = recordObj.optString("type", "跟进"),
                            description = recordObj.optString("description"),
                            solution = recordObj.optString("solution"),
                            feedback = recordObj.optString("feedback"),
                            result = recordObj.optString("result", "继续观察"),
                            imageUrls = toStringList(recordObj.optJSONArray("imageUrls")),
                            photos = toAgriServicePhotos(recordObj.optJSONArray("photos")),
                            photoAddress = recordObj.optString("photoAddress"),
                            photoTakenAt = recordObj.optLong("photoTakenAt", recordObj.optLong("serviceTime")),
                            productIds = toStringList(recordObj.optJSONArray("productIds")),
                            productNames = toStringList(recordObj.optJSONArray("productNames")),
                            nodeType = recordObj.optString("nodeType"),
                            operatorName = recordObj.optString("operatorName"),
                            severity = recordObj.optString("severity"),
                            affectedScope = recordObj.optString("affectedScope"),
                            diagnosis = recordObj.optString("diagnosis"),
                            diagnosisBasis = recordObj.optString("diagnosisBasis"),
                            recommendationItems = toAgriProductUsages(recordObj.optJSONArray("recommendationItems")),
                            actualUsageItems = toAgriProductUsages(recordObj.optJSONArray("actualUsageItems")),
                            updatedAt = recordObj.optLong("updatedAt", recordObj.optLong("serviceTime")),
                            isDeleted = recordObj.optBoolean("isDeleted")
                        )
                    )
                }
                // nextFollowUpAt is null when it is JSON null, missing or not positive; status
                // defaults to a string resource when absent.
                cases.add(
                    AgriServiceCase(
                        id = obj.getString("id"),
                        customerId = obj.optString("customerId"),
                        customerName = obj.optString("customerName"),
                        customerPhone = obj.optString("customerPhone"),
                        customerAddress = obj.optString("customerAddress"),
                        fieldName = obj.optString("fieldName"),
                        cropName = obj.optString("cropName"),
                        cropVariety = obj.optString("cropVariety"),
                        fieldArea = obj.optString("fieldArea"),
                        growthStage = obj.optString("growthStage"),
                        issueType = obj.optString("issueType"),
                        title = obj.optString("title"),
                        status = obj.optString("status", appString(R.string.auto_l10n_fcb979ef0b91)),
                        workflowStatus = obj.optString("workflowStatus"),
                        effectStatus = obj.optString("effectStatus"),
                        completenessStatus = obj.optString("completenessStatus"),
                        assigneeName = obj.optString("assigneeName"),
                        nextFollowUpAt = if (obj.isNull("nextFollowUpAt") || obj.optLong("nextFollowUpAt") <= 0L) {
                            null
                        } else {
                            obj.optLong("nextFollowUpAt")
                        },
                        records = records,
                        shopId = optNullableString(obj, "shopId"),
                        userId = optNullableString(obj, "userId"),
                        createdAt = obj.optLong("createdAt", 0L),
                        updatedAt = obj.optLong("updatedAt", obj.optLong("createdAt", 0L)),
                        isDeleted = obj.optBoolean("isDeleted")
                    )
                )
            }
            // also passes the parsed list to migrateAgriServiceCases and then returns the same
            // list.
            cases.also(LocalPersistence::migrateAgriServiceCases)
        } catch (e: Exception) {
            Log.e(TAG, "加载农技服务数据失败", e)
            emptyList<AgriServiceCase>().also(LocalPersistence::migrateAgriServiceCases)
        }
    }


    /**
     * Missing arrays give an empty list. Blank entries and the text null, which is how JSON null
     * reads, are dropped; for example, ["a", "", null] gives [a].
     */
    private fun toStringList(jsonArray: JSONArray?): List<String> {
        if (jsonArray == null) return emptyList()
        return (0 until jsonArray.length())
            .map { index -> jsonArray.optString(index) }
            .filter { it.isNotBlank() && it != "null" }
    }

    /**
     * Returns null for a missing key, JSON null, blank text or the literal text null. Any other
     * value, numbers included, comes back as its text.
     */
    private fun optNullableString(json: JSONObject, key: String): String? {
        return json.optString(key).takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Null only when the key is absent or JSON null; a present value that is not a number gives
     * NaN from optDouble.
     */
    private fun optNullableDouble(json: JSONObject, key: String): Double? {
        return if (json.has(key) && !json.isNull(key)) json.optDouble(key) else null
    }

    /**
     * Null only when the key is absent or JSON null; a present value that is not a number gives 0
     * from optLong.
     */
    private fun optNullableLong(json: JSONObject, key: String): Long? {
        return if (json.has(key) && !json.isNull(key)) json.optLong(key) else null
    }

    /**
     * A null quantity, safetyIntervalDays or stockRecordId becomes JSONObject.NULL, so
     * toAgriProductUsages can tell it apart from zero with isNull.
     */
    private fun toAgriProductUsageJson(usages: List<AgriServiceProductUsage>): JSONArray {
        return JSONArray().apply {
            usages.forEach { usage ->
                put(
                    JSONObject().apply {
                        put("id", usage.id)
                        put("productId", usage.productId)
                        put("productName", usage.productName)
                        put("quantity", usage.quantity ?: JSONObject.NULL)
                        put("unit", usage.unit)
                        put("dosage", usage.dosage)
                        put("waterVolume", usage.waterVolume)
                        put("serviceArea", usage.serviceArea)
                        put("applicationMethod", usage.applicationMethod)
                        put("batchNumber", usage.batchNumber)
                        put("safetyIntervalDays", usage.safetyIntervalDays ?: JSONObject.NULL)
                        put("notes", usage.notes)
                        put("stockRecordId", usage.stockRecordId ?: JSONObject.NULL)
                    }
                )
            }
        }
    }

    /**
     * isNull is also true for a missing key, so an absent quantity or safetyIntervalDays reads as
     * null. A usage without an id gets usage-<index>-<productId>; for example, index 2 and
     * productId p9 give usage-2-p9, which stays the same across loads. Elements that throw are
     * skipped.
     */
    private fun toAgriProductUsages(jsonArray: JSONArray?): List<AgriServiceProductUsage> {
        if (jsonArray == null) return emptyList()
        return (0 until jsonArray.length()).mapNotNull { index ->
            runCatching {
                val obj = jsonArray.getJSONObject(index)
                AgriServiceProductUsage(
                    id = obj.optString("id").ifBlank { "usage-$index-${obj.optString("productId")}" },
                    productId = obj.optString("productId"),
                    productName = obj.optString("productName"),
                    quantity = if (obj.isNull("quantity")) null else obj.optDouble("quantity"),
                    unit = obj.optString("unit"),
                    dosage = obj.optString("dosage"),
                    waterVolume = obj.optString("waterVolume"),
                    serviceArea = obj.optString("serviceArea"),
                    applicationMethod = obj.optString("applicationMethod"),
                    batchNumber = obj.optString("batchNumber"),
                    safetyIntervalDays = if (obj.isNull("safetyIntervalDays")) null else obj.optInt("safetyIntervalDays"),
                    notes = obj.optString("notes"),
                    stockRecordId = obj.optString("stockRecordId").takeIf { it.isNotBlank() && it != "null" }
                )
            }.getOrNull()
        }
    }

    /**
     * url is required, so a photo without one is skipped. A missing id becomes
     * legacy-<index>-<url>. A receivedAtServer of zero or below becomes null, and localUri is null
     * when JSON null or blank.
     */
    private fun toAgriServicePhotos(jsonArray: JSONArray?): List<AgriServicePhoto> {
        if (jsonArray == null) return emptyList()
        return (0 until jsonArray.length()).mapNotNull { index ->
            runCatching {
                val obj = jsonArray.getJSONObject(index)
                AgriServicePhoto(
                    id = obj.optString("id").ifBlank { "legacy-$index-${obj.optString("url")}" },
                    url = obj.getString("url"),
                    capturedAtDevice = obj.optLong("capturedAtDevice"),
                    receivedAtServer = if (obj.isNull("receivedAtServer") || obj.optLong("receivedAtServer") <= 0L) {
                        null
                    } else {
                        obj.optLong("receivedAtServer")
                    },
                    address = obj.optString("address"),
                    addressSource = obj.optString("addressSource", "SERVICE_ADDRESS"),
                    latitude = if (obj.isNull("latitude")) null else obj.optDouble("latitude"),
                    longitude = if (obj.isNull("longitude")) null else obj.optDouble("longitude"),
                    coordinateType = obj.optString("coordinateType"),
                    localUri = obj.optString("localUri").takeIf { !obj.isNull("localUri") && it.isNotBlank() },
                    uploadState = obj.optString("uploadState", "SYNCED"),
                    isDeleted = obj.optBoolean("isDeleted", false),
                    stage = obj.optString("stage", "UNSPECIFIED")
                )
            }.getOrNull()
        }
    }


            /**
             * Opens the preferences file from the given context, so it works without init. The
             * hours value is stored as given, without the positive check that
             * setAutoBackupFrequency applies.
             */
            fun saveAutoBackupFrequency(context: Context, hours: Int) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().putInt(KEY_AUTO_BACKUP_FREQUENCY, hours).apply()
            }
            /**
             * Reads the same key as the no-argument getter, defaulting to 24 hours.
             */
            fun getAutoBackupFrequency(context: Context): Int {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                return prefs.getInt(KEY_AUTO_BACKUP_FREQUENCY, DEFAULT_AUTO_BACKUP_FREQUENCY)
            }
            // 保存最大备份文件数量
            fun saveMaxBackupFiles(context: Context, count: Int) {
                // The key text equals KEY_MAX_BACKUP_FILES, so both getters see this value; the
                // count is stored as given.
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().putInt("max_backup_files", count).apply()
            }
            // 获取最大备份文件数量
            fun getMaxBackupFiles(context: Context): Int {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                return prefs.getInt("max_backup_files", DEFAULT_MAX_BACKUP_FILES)
            }
            // 清理旧的备份文件
            fun cleanupOldBackups(context: Context) {
                // This variant selects files by the .json.gz suffix rather than by the backup
                // prefix, and keeps the newest maxFiles by modification time. It deletes the rest
                // without logging each file; errors are logged and swallowed.
                try {
                    val maxFiles = getMaxBackupFiles(context)
                    val backupDir = getBackupDirectory(context)
                    if (backupDir != null && backupDir.exists()) {
                        val backupFiles = backupDir.listFiles()
                            ?.filter { it.name.endsWith(BACKUP_FILE_SUFFIX) }
                            ?.sortedByDescending { it.lastModified() }
                        backupFiles?.let {
                            if (it.size > maxFiles) {
                                val filesToDelete = it.drop(maxFiles)
                                filesToDelete.forEach { file -> file.delete() }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error cleaning up old backups: ${e.message}")
                }
            }

    /**
     * Every key below lives in this one preferences file; legacy deleted product ids are read from
     * a separate file.
     */
    private const val PREFS_NAME = "caldaria_merchant_prefs"
    /**
     * The five business keys name both the SharedPreferences entries and the Room snapshot keys
     * passed to LocalPersistence.
     */
    private const val KEY_PRODUCTS = "products_data"
    private const val KEY_ORDERS = "orders_data"
private const val KEY_CUSTOMERS = "customers_data"
    private const val KEY_NOTES = "notes_data"
    private const val KEY_AGRI_SERVICE_CASES = "agri_service_cases_data"
    private const val KEY_LAST_BACKUP_TIME = "last_backup_time"
    private const val KEY_AUTO_BACKUP_FREQUENCY = "auto_backup_frequency_hours"
    private const val KEY_MAX_BACKUP_FILES = "max_backup_files"
    /**
     * Prefix followed directly by a shop id, with no separator of its own beyond the trailing
     * underscore.
     */
    private const val KEY_PRODUCT_OPERATION_LOGS = "product_operation_logs_"

    /**
     * Used by both getAutoBackupFrequency variants when nothing is stored.
     */
    private const val DEFAULT_AUTO_BACKUP_FREQUENCY = 24 // 默认24小时

/**
 * Used by both getMaxBackupFiles variants when nothing is stored.
 */
private const val DEFAULT_MAX_BACKUP_FILES = 10 // 默认最多保留10个备份文件

    /**
     * Both listing and the prefix-based cleanup pick backup files by this prefix.
     */
    private const val BACKUP_FILE_PREFIX = "caldaria_backup_"

    /**
     * createBackup always names files with this suffix, and it ends in .gz, which is what restore
     * and metadata reading check to decide on decompression.
     */
    private const val BACKUP_FILE_SUFFIX = ".json.gz"

    /**
     * Folder created under the Downloads directory that getBackupDirectory picks.
     */
    private const val BACKUP_FOLDER_NAME = "bak"

    /**
     * 订单保存锁，防止并发 read-modify-write 导致订单丢失
     */
        private val ordersLock = Object()
}
