/*
 * Packs the app's product, order and proof-photo data into timestamped ZIP archives, and unpacks
 * such archives back into the repositories. Each backup method builds JSON entries from
 * ProductRepository or OrderRepository, adds image entries under fixed folder names, and returns a
 * FileProvider content URI for the finished file. Each restore method wipes and refills one shared
 * cache folder, reads the JSON entries from it, and merges records and copied images back. Because
 * they share that folder, restores must not overlap. Entry names carry the ids that the restore
 * side parses, so the naming on both sides has to stay in step.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.ProductRepository
import com.caldaria.merchant.data.model.ReturnProof
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 备份恢复工具类
 */
class BackupManager(private val context: Context) {
    
    /**
     * 备份商品数据和图片到ZIP文件
     * @return 备份文件的URI，如果失败则返回null
     */
    fun backupProducts(): Uri? {
        // Writes a ZIP holding products.json plus one images/<id>_image.jpg entry for each product
        // whose imageUri can be opened. Any exception along the way is logged and yields null,
        // including one from creating the file or from FileProvider.
        return try {
            // 创建备份目录
            val backupDir = File(context.getExternalFilesDir(null), "backups")
            // The folder sits in app-specific external storage. The result of mkdirs is not
            // checked, so a failure only shows up when the output stream is opened and the outer
            // catch returns null.
            if (!backupDir.exists()) {
                backupDir.mkdirs()
            }
            
            // 创建备份文件名（使用时间戳）
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The timestamp has second precision. Two backups started in the same second get the
            // same name, and the second overwrites the first because FileOutputStream truncates an
            // existing file.
            val backupFileName = "青禾农资${timestamp}.zip"
            val backupFile = File(backupDir, backupFileName)
            
            // 创建ZIP文件
            ZipOutputStream(FileOutputStream(backupFile)).use { zipOut ->
                // 备份商品数据
                val products = ProductRepository.getAllProducts()
                // The JSON entry is written before any image. Images are optional for
                // restoreProducts, so an archive holding only products.json still restores.
                val productsJson = serializeProductsToJson(products)
                addFileToZip(zipOut, "products.json", productsJson.toByteArray())
                
                // 备份商品图片
                products.forEach { product ->
                    product.imageUri?.let { uriStr ->
                        try {
                            // This per-product try keeps one unreadable image URI from aborting
                            // the backup. The product's JSON still carries its old imageUri, and
                            // restore then finds no image entry for it.
                            val uri = Uri.parse(uriStr)
                            // The entry name depends only on the product id, and it is exactly the
                            // path restoreProducts looks for under the extraction folder.
                            val imagePath = "images/${product.id}_image.jpg"
                            addImageToZip(context, zipOut, uri, imagePath)
                        } catch (e: Exception) {
                            Log.e("BackupManager", "Error backing up image for product ${product.id}", e)
                        }
                    }
                }
            }
            
            // 返回文件的Uri
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )
        } catch (e: Exception) {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for the packageName.fileprovider authority. That exception ends up here
            // too, after the ZIP has already been written.
            Log.e("BackupManager", "Error backing up products", e)
            null
        }
    }
    
    /**
     * 从备份ZIP文件恢复商品数据和图片
     * @param zipUri 备份ZIP文件的URI
     * @return 恢复结果的描述
     */
    fun restoreProducts(zipUri: Uri): RestoreResult {
        // Extracts the archive into the cache, reads products.json, and merges every product into
        // ProductRepository: ids that already exist are updated and the rest are added. For
        // example, five products of which two already exist gives three added and two updated.
        return try {
            // 创建临时解压目录
            val tempDir = File(context.cacheDir, "temp_extract")
            if (tempDir.exists()) {
                // Clearing leftovers first keeps files from an earlier extraction from being taken
                // for entries of this archive.
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
            
            // 解压ZIP文件
            context.contentResolver.openInputStream(zipUri)?.use { input ->
                unzipFile(input, tempDir)
            }
            
            // 读取商品数据
            val productsFile = File(tempDir, "products.json")
            // If openInputStream returned null, the use block never ran and nothing was extracted.
            // This check therefore also covers an unreadable URI, with the same format-error
            // message.
            if (!productsFile.exists()) {
                return RestoreResult(false, "备份文件格式错误，找不到商品数据")
            }
            
            // readText decodes as UTF-8, which matches the default charset toByteArray used when
            // the entry was written.
            val productsJson = productsFile.readText()
            // A missing required field or an unknown category name throws here. The outer catch
            // turns that into a failed result before any product is written.
            val restoredProducts = deserializeProductsFromJson(productsJson)
            
            // 恢复图片并更新商品URI
            var restoredCount = 0
            var updatedCount = 0
            
            // Products are written one at a time. An exception part-way through leaves the earlier
            // products already in the repository, even though the result reports failure.
            restoredProducts.forEach { product ->
                // 如果有图片，尝试从备份解压目录恢复
                val updatedProduct = if (product.imageUri != null) {
                    // The image is looked up only when the backed-up JSON still has an imageUri,
                    // and only under images/, the folder backupProducts uses.
                    val imageFileName = "${product.id}_image.jpg"
                    val imagePath = "images/$imageFileName"
                    val imageFile = File(tempDir, imagePath)
                    
                    // Without an extracted image, the product keeps its old imageUri, which may
                    // name a file or content URI that does not exist on this device.
                    if (imageFile.exists()) {
                        // 图片存在，复制到应用存储
                        val newUri = saveImageToAppStorage(context, imageFile)
                        product.copy(imageUri = newUri.toString())
                    } else {
                        product // 图片不存在，保持原样
                    }
                } else {
                    product
                }
                
                // 检查商品是否已存在
                val existingProduct = ProductRepository.getProduct(product.id)
                // Existence is checked with the id from the backup. Restoring the same archive
                // twice therefore updates the products the second time instead of adding
                // duplicates.
                if (existingProduct != null) {
                    // 更新现有商品
                    ProductRepository.updateProduct(updatedProduct)
                    updatedCount++
                } else {
                    // 添加新商品
                    ProductRepository.addProduct(updatedProduct)
                    restoredCount++
                }
            }
            
            RestoreResult(true, "恢复成功：新增${restoredCount}个商品，更新${updatedCount}个商品")
        } catch (e: Exception) {
            Log.e("BackupManager", "Error restoring products", e)
            // The failure text comes from a string resource formatted with the exception's
            // message, which can be null.
            RestoreResult(false, appString(R.string.auto_l10n_30a148383711, e.message))
        }
    }
    
    /**
     * 备份完整应用数据（商品、订单、配送信息等）
     * @return 备份文件的URI，如果失败则返回null
     */
    fun backupFullApplication(): Uri? {
        // Works like backupProducts but puts product images under product_images/. It then adds
        // orders.json and the delivery and return proof photos, whose folder names
        // restoreFullApplication reads.
        return try {
            // 创建备份目录
            val backupDir = File(context.getExternalFilesDir(null), "backups")
            if (!backupDir.exists()) {
                backupDir.mkdirs()
            }
            
            // 创建备份文件名（使用时间戳）
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val backupFileName = "青禾农资${timestamp}.zip"
            val backupFile = File(backupDir, backupFileName)
            
            // 创建ZIP文件
            ZipOutputStream(FileOutputStream(backupFile)).use { zipOut ->
                // 备份商品数据
                val products = ProductRepository.getAllProducts()
                val productsJson = serializeProductsToJson(products)
                addFileToZip(zipOut, "products.json", productsJson.toByteArray())
                
                // 备份商品图片
                products.forEach { product ->
                    product.imageUri?.let { uriStr ->
                        try {
                            val uri = Uri.parse(uriStr)
                            val imagePath = "product_images/${product.id}_image.jpg"
                            addImageToZip(context, zipOut, uri, imagePath)
                        } catch (e: Exception) {
                            Log.e("BackupManager", "Error backing up image for product ${product.id}", e)
                        }
                    }
                }
                
                // 备份订单数据（包括配送信息）
                val orders = com.caldaria.merchant.data.model.OrderRepository.getAllOrders()
                // orders.json comes from the repository's own exporter. The orders list fetched on
                // the line above is used only to find proof photos.
                val ordersJson = com.caldaria.merchant.data.model.OrderRepository.exportOrdersToJson()
                // Both proof helpers write into this same open stream, one after the other, before
                // the use block closes and finishes the archive.
                addFileToZip(zipOut, "orders.json", ordersJson.toByteArray())
                
                // 备份订单配送照片
                backupDeliveryProofImages(zipOut, orders)
                
                // 备份退货凭证图片
                backupReturnProofImages(zipOut, orders)
            }
            
            // 返回文件的Uri
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )
        } catch (e: Exception) {
            Log.e("BackupManager", "Error creating full backup", e)
            null
        }
    }
    
    /**
     * 备份订单数据（包括配送凭证照片）
     * @return 备份文件的URI，如果失败则返回null
     */
    fun backupOrders(): Uri? {
        // Writes only orders.json and the delivery_proofs/ entries. Return proof photos are not
        // added on this path.
        return try {
            // 创建备份目录
            val backupDir = File(context.getExternalFilesDir(null), "backups")
            if (!backupDir.exists()) {
                backupDir.mkdirs()
            }
            
            // 创建备份文件名（使用时间戳）
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val backupFileName = "青禾农资${timestamp}.zip"
            val backupFile = File(backupDir, backupFileName)
            
            // 创建ZIP文件
            ZipOutputStream(FileOutputStream(backupFile)).use { zipOut ->
                // 备份订单数据（包括配送信息）
                val orders = com.caldaria.merchant.data.model.OrderRepository.getAllOrders()
                val ordersJson = com.caldaria.merchant.data.model.OrderRepository.exportOrdersToJson()
                // The export string is stored verbatim. restoreOrders passes the same text back to
                // importOrdersFromJson, so the two must agree on the format.
                addFileToZip(zipOut, "orders.json", ordersJson.toByteArray())
                
                // 备份订单照片
                backupDeliveryProofImages(zipOut, orders)
            }
            
            // 返回文件的Uri
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                backupFile
            )
        } catch (e: Exception) {
            Log.e("BackupManager", "Error backing up orders", e)
            null
        }
    }
    
    /**
     * 从备份ZIP文件恢复订单数据及配送信息
     * @param zipUri 备份ZIP文件的URI
     * @return 恢复结果的描述
     */
    fun restoreOrders(zipUri: Uri): RestoreResult {
        // Extracts the archive like restoreProducts, then hands orders.json to
        // OrderRepository.importOrdersFromJson. The count it returns decides the outcome.
        return try {
            // 创建临时解压目录
            val tempDir = File(context.cacheDir, "temp_extract")
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
            
            // 解压ZIP文件
            context.contentResolver.openInputStream(zipUri)?.use { input ->
                unzipFile(input, tempDir)
            }
            
            // 读取订单数据
            val ordersFile = File(tempDir, "orders.json")
            if (!ordersFile.exists()) {
                return RestoreResult(false, "备份文件格式错误，找不到订单数据")
            }
            
            val ordersJson = ordersFile.readText()
            val restoredCount = OrderRepository.importOrdersFromJson(ordersJson)
            
            // Photos are handled only after the import and only when it reports a positive count.
            // A count of zero returns a failure with no photo work done.
            if (restoredCount > 0) {
                // 恢复配送照片
                val deliveryProofImageDir = File(tempDir, "delivery_proofs")
                if (deliveryProofImageDir.exists()) {
                    // A return_proofs folder in the archive is ignored here; only delivery photos
                    // are relinked.
                    restoreDeliveryProofImages(deliveryProofImageDir)
                }
                
                return RestoreResult(true, "成功恢复${restoredCount}个订单及其配送凭证")
            } else {
                return RestoreResult(false, "订单数据恢复失败")
            }
        } catch (e: Exception) {
            Log.e("BackupManager", "Error restoring orders", e)
            RestoreResult(false, appString(R.string.auto_l10n_30a148383711, e.message))
        }
    }
    
    /**
     * 从备份ZIP文件恢复完整应用数据
     * @param zipUri 备份ZIP文件的URI
     * @return 恢复结果的描述
     */
    fun restoreFullApplication(zipUri: Uri): RestoreResult {
        // Restores products and orders independently. Each section runs only if its JSON entry was
        // extracted, and the final when combines whichever results exist.
        return try {
            // 创建临时解压目录
            val tempDir = File(context.cacheDir, "temp_extract")
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
            
            // 解压ZIP文件
            context.contentResolver.openInputStream(zipUri)?.use { input ->
                unzipFile(input, tempDir)
            }
            
            // 恢复商品数据
            var productsResult: RestoreResult? = null
            // Product images are looked up under product_images/, the folder backupFullApplication
            // writes. An archive from backupProducts keeps them under images/, so those products
            // keep their old imageUri here.
            val productsFile = File(tempDir, "products.json")
            if (productsFile.exists()) {
                val productsJson = productsFile.readText()
                val restoredProducts = deserializeProductsFromJson(productsJson)
                
                // 恢复图片并更新商品URI
                var restoredCount = 0
                var updatedCount = 0
                
                // The same merge as in restoreProducts: update when the id exists, otherwise add,
                // counting each case.
                restoredProducts.forEach { product ->
                    // 如果有图片，尝试从备份解压目录恢复
                    val updatedProduct = if (product.imageUri != null) {
                        val imageFileName = "${product.id}_image.jpg"
                        val imagePath = "product_images/$imageFileName"
                        val imageFile = File(tempDir, imagePath)
                        
                        if (imageFile.exists()) {
                            // 图片存在，复制到应用存储
                            val newUri = saveImageToAppStorage(context, imageFile)
                            product.copy(imageUri = newUri.toString())
                        } else {
                            product // 图片不存在，保持原样
                        }
                    } else {
                        product
                    }
                    
                    // 检查商品是否已存在
                    val existingProduct = ProductRepository.getProduct(product.id)
                    if (existingProduct != null) {
                        // 更新现有商品
                        ProductRepository.updateProduct(updatedProduct)
                        updatedCount++
                    } else {
                        // 添加新商品
                        ProductRepository.addProduct(updatedProduct)
                        restoredCount++
                    }
                }
                
                // This result is only set once the loop has finished. An exception inside the loop
                // jumps to the outer catch, so the orders section is then not run at all.
                productsResult = RestoreResult(true, "恢复成功：新增${restoredCount}个商品，更新${updatedCount}个商品")
            }
            
            // 恢复订单数据及配送信息
            var ordersResult: RestoreResult? = null
            val ordersFile = File(tempDir, "orders.json")
            // A full backup from a products-only archive has no orders.json, which leaves
            // ordersResult null instead of reporting a failure.
            if (ordersFile.exists()) {
                val ordersJson = ordersFile.readText()
                val restoredOrdersCount = OrderRepository.importOrdersFromJson(ordersJson)
                val restoredOrders = OrderRepository.getAllOrders()
                
                if (restoredOrdersCount > 0) {
                    // 恢复配送照片
                    val deliveryProofImageDir = File(tempDir, "delivery_proofs")
                    if (deliveryProofImageDir.exists()) {
                        restoreDeliveryProofImages(deliveryProofImageDir)
                    }
                    
                    // 恢复退货凭证照片
                    val returnProofImageDir = File(tempDir, "return_proofs")
                    if (returnProofImageDir.exists()) {
                        restoreReturnProofImages(returnProofImageDir)
                    }
                    
                    ordersResult = RestoreResult(true, "成功恢复${restoredOrdersCount}个订单及其配送凭证")
                } else {
                    ordersResult = RestoreResult(false, "订单数据恢复失败")
                }
            }
            
            // 返回综合结果
            when {
                // With both sections present, the result is built with success true and the two
                // messages joined by a newline, whatever ordersResult.success holds.
                productsResult != null && ordersResult != null -> {
                    val combinedMessage = "${productsResult.message}\n${ordersResult.message}"
                    RestoreResult(true, combinedMessage)
                }
                productsResult != null -> productsResult
                // Only when neither JSON entry was extracted does the else branch report that the
                // archive holds no usable data.
                ordersResult != null -> ordersResult
                else -> RestoreResult(false, "备份文件不包含任何有效数据")
            }
        } catch (e: Exception) {
            Log.e("BackupManager", "Error restoring full application", e)
            RestoreResult(false, appString(R.string.auto_l10n_30a148383711, e.message))
        }
    }
    
    /**
     * 将商品列表序列化为JSON字符串
     */
    private fun serializeProductsToJson(products: List<Product>): String {
        // Turns each product into one JSON object, keeping list order. Enums are stored by name,
        // so renaming a constant means older backups fail in ProductCategory.valueOf on restore.
        val jsonArray = JSONArray()
        
        products.forEach { product ->
            val jsonObject = JSONObject().apply {
                put("id", product.id)
                put("name", product.name)
                put("description", product.description)
                put("price", product.price)
                put("unit", product.unit)
                put("category", product.category.name)
                // Subcategories are stored as JSONObject.NULL so the key is always present.
                // Passing a plain null to put removes the key instead, which is what happens for
                // the other nullable fields below.
                put("pesticideSubcategory", product.pesticideSubcategory?.name ?: JSONObject.NULL)
                put("seedSubcategory", product.seedSubcategory ?: JSONObject.NULL)
                put("stock", product.stock)
                put("imageUrl", product.imageUrl)
                put("imageUri", product.imageUri)
                put("isPopular", product.isPopular)
                put("productCode", product.productCode)
                put("specification", product.specification)
                put("weight", product.weight)
                put("costPrice", product.costPrice)
            }
            jsonArray.put(jsonObject)
        }
        
        // An indent of two spaces per level only affects the file's size and readability, not how
        // it parses.
        return jsonArray.toString(2) // 格式化JSON，便于阅读
    }
    
    /**
     * 从JSON字符串反序列化商品列表
     */
    private fun deserializeProductsFromJson(json: String): List<Product> {
        // Rebuilds products in array order. Required fields use the throwing getters, so one
        // malformed object aborts the whole list and the caller's catch reports the failure.
        val products = mutableListOf<Product>()
        val jsonArray = JSONArray(json)
        
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            
            // 安全地处理pesticideSubcategory和seedSubcategory
            val pesticideSubcatStr = jsonObject.optString("pesticideSubcategory")
            val pesticideSubcategory: PesticideSubcategory? = if (pesticideSubcatStr.isNullOrBlank() || pesticideSubcatStr == "null") {
                null
            } else {
                // A name that PesticideSubcategory no longer has is dropped to null here instead
                // of failing the product.
                try {
                    PesticideSubcategory.valueOf(pesticideSubcatStr)
                } catch (e: Throwable) {
                    null
                }
            }
            
            val seedSubcatStr = jsonObject.optString("seedSubcategory")
            val seedSubcategory: String? = if (seedSubcatStr.isNullOrBlank() || seedSubcatStr == "null") {
                null
            } else {
                seedSubcatStr
            }
            
            // The nullable fields check both has and isNull because serializeProductsToJson leaves
            // their keys out when the value is null.
            val product = Product(
                id = jsonObject.getString("id"),
                name = jsonObject.getString("name"),
                description = jsonObject.getString("description"),
                price = jsonObject.getDouble("price"),
                unit = jsonObject.getString("unit"),
                category = ProductCategory.valueOf(jsonObject.getString("category")),
                pesticideSubcategory = pesticideSubcategory,
                seedSubcategory = seedSubcategory,
                stock = jsonObject.getInt("stock"),
                imageUrl = if (jsonObject.has("imageUrl") && !jsonObject.isNull("imageUrl")) jsonObject.getString("imageUrl") else null,
                imageUri = if (jsonObject.has("imageUri") && !jsonObject.isNull("imageUri")) jsonObject.getString("imageUri") else null,
                isPopular = jsonObject.getBoolean("isPopular"),
                productCode = if (jsonObject.has("productCode") && !jsonObject.isNull("productCode")) jsonObject.getString("productCode") else null,
                specification = if (jsonObject.has("specification") && !jsonObject.isNull("specification")) jsonObject.getString("specification") else null,
                weight = if (jsonObject.has("weight") && !jsonObject.isNull("weight")) jsonObject.getDouble("weight") else null,
                costPrice = if (jsonObject.has("costPrice") && !jsonObject.isNull("costPrice")) jsonObject.getDouble("costPrice") else null
            )
            
            products.add(product)
        }
        
        return products
    }
    
    /**
     * 将文件添加到ZIP档案中
     */
    private fun addFileToZip(zipOut: ZipOutputStream, fileName: String, data: ByteArray) {
        // Writes the whole byte array as one stored entry. ZipOutputStream throws ZipException if
        // an entry with the same name was already added to this archive.
        val entry = ZipEntry(fileName)
        zipOut.putNextEntry(entry)
        zipOut.write(data)
        zipOut.closeEntry()
    }
    
    /**
     * 将图片URI添加到ZIP档案中
     */
    private fun addImageToZip(context: Context, zipOut: ZipOutputStream, imageUri: Uri, entryPath: String) {
        // Streams one image into the archive under entryPath. A null stream from the resolver
        // skips the entry silently, and any exception is logged and swallowed so the caller moves
        // on to the next image.
        try {
            context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                val entry = ZipEntry(entryPath)
                zipOut.putNextEntry(entry)
                // copyTo goes through a buffer, so large images are never held in memory whole.
                // use closes only inputStream, which leaves the ZIP stream open for later entries.
                inputStream.copyTo(zipOut)
                zipOut.closeEntry()
            }
        } catch (e: Exception) {
            Log.e("BackupManager", "Error adding image to ZIP: $imageUri", e)
        }
    }
    
    /**
     * 解压ZIP文件
     */
    private fun unzipFile(inputStream: InputStream, destinationDir: File) {
        // Extracts every entry under destinationDir, copying 1024 bytes at a time. Directory
        // entries become folders and file entries become files, with parent folders created as
        // needed.
        val buffer = ByteArray(1024)
        // The trailing separator makes the prefix test exact. A sibling such as temp_extract2
        // starts with the text temp_extract but not with temp_extract followed by a separator.
        val destinationPath = destinationDir.canonicalPath + File.separator
        
        ZipInputStream(inputStream).use { zipIn ->
            var entry = zipIn.nextEntry
            
            while (entry != null) {
                val entryFile = File(destinationDir, entry.name)
                
                // 跳过会解压到目标目录之外的条目
                if (!entryFile.canonicalPath.startsWith(destinationPath)) {
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                    continue
                }
                
                if (entry.isDirectory) {
                    // An existing directory is accepted. Any other mkdirs failure throws, which
                    // the restore methods' catch turns into a failed result.
                    if (!entryFile.isDirectory && !entryFile.mkdirs()) {
                        throw IllegalStateException("Failed to create directory: $entryFile")
                    }
                } else {
                    // 确保父目录存在
                    val parentDir = entryFile.parentFile
                    // Archives need not contain directory entries, so each file's parent folder is
                    // created on demand.
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        throw IllegalStateException("Failed to create directory: $parentDir")
                    }
                    
                    FileOutputStream(entryFile).use { fos ->
                        var bytesRead: Int
                        // read returns -1 at the end of the current entry, which ends the copy.
                        // also stores the count so the loop condition and the write share it.
                        while (zipIn.read(buffer).also { bytesRead = it } > 0) {
                            fos.write(buffer, 0, bytesRead)
                        }
                    }
                }
                
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
    }
    
    /**
     * 保存图片到应用存储并返回URI
     */
    private fun saveImageToAppStorage(context: Context, imageFile: File): Uri {
        val imageDir = File(context.filesDir, "images")
        if (!imageDir.exists()) {
            imageDir.mkdirs()
        }
        
        val newImageFile = File(imageDir, "img_${System.currentTimeMillis()}_${imageFile.name}")
        
        FileInputStream(imageFile).use { input ->
            newImageFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        
        return Uri.fromFile(newImageFile)
    }
    
    /**
     * 备份订单中的配送凭证照片
     */
    private fun backupDeliveryProofImages(zipOut: ZipOutputStream, orders: List<com.caldaria.merchant.data.model.Order>) {
        // 用于跟踪已备份的配送凭证ID，避免重复备份
        val backedUpProofIds = mutableSetOf<String>()
        
        // 从订单收集配送凭证
        val allOrderDeliveryProofs = orders.flatMap { order -> 
            order.deliveryBatches.flatMap { batch -> batch.deliveryProofs }
        }
        
        // 备份所有订单中的配送照片
        for (proof in allOrderDeliveryProofs) {
            // Collects the delivery proofs of every batch of every order, then those in
            // DeliveryRepository, writing each photo as delivery_proofs/<batchId>_<proofId>.jpg.
            // Ids recorded in the first pass are skipped in the second, so a proof found in both
            // sources gives one entry. This per-proof try keeps one failure from stopping the
            // rest.
            try {
                val photoUrl = proof.photoUrl
                if (photoUrl.isNotEmpty()) {
                    // 解析URI
                    val uri = when {
                        photoUrl.startsWith("content://") -> Uri.parse(photoUrl)
                        photoUrl.startsWith("file://") -> Uri.parse(photoUrl)
                        photoUrl.startsWith("/") -> Uri.fromFile(File(photoUrl))
                        else -> null
                    }
                    
                    if (uri != null) {
                        // The batch id comes first and an underscore separates it from the proof
                        // id. restoreDeliveryProofImages splits on underscores to recover them:
                        // b3_p9.jpg gives batch b3 and proof p9.
                        val imagePath = "delivery_proofs/${proof.batchId}_${proof.id}.jpg"
                        addImageToZip(context, zipOut, uri, imagePath)
                        // The id is recorded even when addImageToZip could not read the photo,
                        // because that helper only logs its own failures.
                        backedUpProofIds.add(proof.id) // 记录已备份的ID
                        Log.d("BackupManager", "已备份订单中的配送凭证: $imagePath")
                    }
                }
            } catch (e: Exception) {
                Log.e("BackupManager", "备份订单中配送凭证时出错: ${proof.id}", e)
            }
        }
        
        // 还需要备份DeliveryRepository中的所有配送凭证，包括那些可能没有关联到订单的
        val repositoryProofs = com.caldaria.merchant.data.repository.DeliveryRepository.getAllDeliveryProofs()
        Log.d("BackupManager", "DeliveryRepository中总共有 ${repositoryProofs.size} 个配送凭证")
        
        // Proofs that belong to no order are reachable only through DeliveryRepository, so this
        // second pass is what puts them in the archive.
        for (proof in repositoryProofs) {
            // 如果已经备份过，就跳过
            if (backedUpProofIds.contains(proof.id)) continue
            
            try {
                val photoUrl = proof.photoUrl
                if (photoUrl.isNotEmpty()) {
                    // 解析URI
                    val uri = when {
                        photoUrl.startsWith("content://") -> Uri.parse(photoUrl)
                        photoUrl.startsWith("file://") -> Uri.parse(photoUrl)
                        photoUrl.startsWith("/") -> Uri.fromFile(File(photoUrl))
                        else -> null
                    }
                    
                    if (uri != null) {
                        val imagePath = "delivery_proofs/${proof.batchId}_${proof.id}.jpg"
                        addImageToZip(context, zipOut, uri, imagePath)
                        Log.d("BackupManager", "已备份DeliveryRepository中的配送凭证: $imagePath")
                    }
                }
            } catch (e: Exception) {
                Log.e("BackupManager", "备份DeliveryRepository中配送凭证时出错: ${proof.id}", e)
            }
        }
    }
    
    /**
     * 从备份中恢复配送凭证照片
     */
    private fun restoreDeliveryProofImages(proofImageDir: File) {
        // Copies each extracted photo into external delivery_proofs/ and relinks it. A known proof
        // id gets its URI updated, and an unknown proof in a known batch becomes a new proof. All
        // others are attached to the first delivered batch, if there is one.
        // DeliveryRepository.saveData runs once after all files.
        Log.d("BackupManager", "开始恢复配送凭证照片")
        
        // 确保delivery_proofs目录存在
        val deliveryProofsDir = File(context.getExternalFilesDir(null), "delivery_proofs")
        if (!deliveryProofsDir.exists()) {
            deliveryProofsDir.mkdirs()
        }
        
        // 获取所有配送批次和凭证信息，用于关联照片
        val allDeliveryBatches = com.caldaria.merchant.data.repository.DeliveryRepository.getAllDeliveryBatches()
        // Both maps are built from repository snapshots taken before the loop, so proofs created
        // during the loop are invisible to later lookups.
        val allDeliveryProofs = com.caldaria.merchant.data.repository.DeliveryRepository.getAllDeliveryProofs()
        
        // 构建映射：proofId -> DeliveryProof
        val proofMap = allDeliveryProofs.associateBy { it.id }
        
        // 构建映射：batchId -> DeliveryBatch
        val batchMap = allDeliveryBatches.associateBy { it.id }
        
        // 记录恢复过程中的统计信息
        var successCount = 0
        var unmatchedCount = 0
        val unmatchedProofs = mutableListOf<Triple<String, String, File>>() // batchId, proofId, imageFile
        
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // restored. A file with the same name already in the destination is overwritten.
        proofImageDir.listFiles()?.forEach { imageFile ->
            try {
                // 复制图片到应用目录
                val fileName = imageFile.name
                val destFile = File(deliveryProofsDir, fileName)
                
                FileInputStream(imageFile).use { input ->
                    destFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                
                Log.d("BackupManager", "已复制配送凭证照片: ${destFile.absolutePath}")
                
                // 解析文件名，提取batchId和proofId等信息
                val fileNameWithoutExt = fileName.substringBefore(".jpg")
                // substringBefore cuts at the first .jpg, and split puts the batch id at index 0
                // and the proof id at index 1. For example, b_3_p9.jpg gives batch b and proof 3.
                // A name without an underscore is copied but never linked.
                val parts = fileNameWithoutExt.split("_")
                
                if (parts.size >= 2) {
                    val batchId = parts[0]
                    val proofId = parts[1]
                    
                    // 构建新的URI
                    val newUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        destFile
                    ).toString()
                    
                    // 检查是否存在匹配的proofId
                    if (proofMap.containsKey(proofId)) {
                        // 直接更新已有的凭证
                        val success = com.caldaria.merchant.data.repository.DeliveryRepository.updateDeliveryProofUri(proofId, newUri)
                        // A false return from updateDeliveryProofUri only logs a warning and is
                        // not counted as restored.
                        if (success) {
                            successCount++
                            Log.d("BackupManager", "已更新配送凭证URI: $proofId -> $newUri")
                        } else {
                            Log.w("BackupManager", "无法更新配送凭证URI: $proofId")
                        }
                    } else if (batchMap.containsKey(batchId)) {
                        // 批次存在但凭证不存在，尝试创建新凭证
                        createNewProof(proofId, batchId, newUri)
                        successCount++
                    } else {
                        // 批次和凭证都不存在，记录为未匹配项
                        unmatchedProofs.add(Triple(batchId, proofId, destFile))
                        // The copied destination file is kept with the ids so the photo can be
                        // linked after the loop, once a fallback batch has been chosen.
                        unmatchedCount++
                        Log.w("BackupManager", "找不到匹配的批次和凭证: batchId=$batchId, proofId=$proofId")
                    }
                }
            } catch (e: Exception) {
                Log.e("BackupManager", "恢复配送凭证照片时出错: ${imageFile.name}", e)
            }
        }
        
        // 处理未匹配的凭证，尝试创建新的配送凭证关联到第一个可用批次
        if (unmatchedProofs.isNotEmpty()) {
            Log.d("BackupManager", "开始处理 ${unmatchedCount} 个未匹配的配送凭证")
            
            // 获取可能的目标批次（使用第一个货物已送达的批次）
            val deliveredBatches = allDeliveryBatches.filter { 
                // The fallback is the first batch, in repository order, whose status is DELIVERED.
                // Every unmatched photo goes to that same batch under its backed-up proof id, with
                // a note marking it as restored without a match.
                it.deliveryStatus == com.caldaria.merchant.data.model.DeliveryStatus.DELIVERED 
            }
            
            if (deliveredBatches.isNotEmpty()) {
                val targetBatch = deliveredBatches.first()
                Log.d("BackupManager", "找到可用批次 ${targetBatch.id}，将关联未匹配的配送凭证")
                
                unmatchedProofs.forEach { (_, proofId, imageFile) ->
                    val newUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        imageFile
                    ).toString()
                    
                    // 创建新的配送凭证
                    createNewProof(proofId, targetBatch.id, newUri, "从备份恢复(未匹配)")
                    successCount++
                }
            } else {
                Log.w("BackupManager", "没有可用批次，无法恢复未匹配的凭证")
            }
        }
        
        // 确保更改被保存
        com.caldaria.merchant.data.repository.DeliveryRepository.saveData()
        
        Log.d("BackupManager", "配送凭证照片恢复完成，共恢复 ${successCount} 个凭证，有 ${unmatchedCount} 个未匹配凭证")
    }
    
    /**
     * 创建新的配送凭证并添加到批次
     */
    private fun createNewProof(proofId: String, batchId: String, contentUri: String, note: String = "") {
        // Builds a proof stamped with the current time, turning a blank note into null, and passes
        // it to DeliveryRepository.addDeliveryProof. Any exception is logged and not rethrown.
        try {
            // 创建新的配送凭证
            val newProof = com.caldaria.merchant.data.model.DeliveryProof(
                id = proofId,
                batchId = batchId,
                photoUrl = contentUri,
                uploadTime = System.currentTimeMillis(),
                note = note.ifBlank { null }
            )
            
            // 将凭证添加到存储
            com.caldaria.merchant.data.repository.DeliveryRepository.addDeliveryProof(newProof)
            
            Log.d("BackupManager", "已创建并添加新的配送凭证: $proofId -> $contentUri")
        } catch (e: Exception) {
            Log.e("BackupManager", "创建新的配送凭证时出错: $proofId", e)
        }
    }
    
    /**
     * 备份退货凭证图片
     */
    private fun backupReturnProofImages(zipOut: ZipOutputStream, orders: List<com.caldaria.merchant.data.model.Order>) {
        // Gathers the proofs of every return record of every order and writes each photo as
        // return_proofs/<proofId>.jpg, accepting the same three URI forms as the delivery backup.
        // restoreReturnProofImages treats the file name minus .jpg as the proof id.
        val backedUpProofIds = mutableSetOf<String>()
        
        // 从订单收集退货凭证
        val allReturnProofs = orders.flatMap { order -> 
            order.returnRecords.flatMap { record -> record.proofs }
        }
        
        // When two proofs share an id, the second putNextEntry with the same name throws inside
        // addImageToZip and is only logged.
        for (proof in allReturnProofs) {
            try {
                val photoUrl = proof.photoUrl
                if (photoUrl.isNotEmpty()) {
                    // 解析URI
                    val uri = when {
                        photoUrl.startsWith("content://") -> Uri.parse(photoUrl)
                        photoUrl.startsWith("file://") -> Uri.parse(photoUrl)
                        photoUrl.startsWith("/") -> Uri.fromFile(File(photoUrl))
                        else -> null
                    }
                    
                    if (uri != null) {
                        val imagePath = "return_proofs/${proof.id}.jpg"
                        addImageToZip(context, zipOut, uri, imagePath)
                        backedUpProofIds.add(proof.id)
                        Log.d("BackupManager", "已备份退货凭证: $imagePath")
                    }
                }
            } catch (e: Exception) {
                Log.e("BackupManager", "备份退货凭证时出错: ${proof.id}", e)
            }
        }
    }
    
    /**
     * 从备份中恢复退货凭证图片
     */
    private fun restoreReturnProofImages(returnProofImageDir: File) {
        // Copies each extracted return photo into external return_proofs/ and writes its
        // FileProvider URI into the matching proof inside its order. All orders are then saved
        // through SharedPrefsHelper.
        Log.d("BackupManager", "开始恢复退货凭证图片")
        
        // 确保目录存在
        val returnProofsDir = File(context.getExternalFilesDir(null), "return_proofs")
        if (!returnProofsDir.exists()) {
            returnProofsDir.mkdirs()
        }
        
        // 获取所有订单，用于关联退货记录
        val allOrders = OrderRepository.getAllOrders()
        
        // 构建退货凭证ID到订单的映射
        val returnProofMap = mutableMapOf<String, Triple<String, String, ReturnProof>>()
        // Maps each proof id to its order id, return record id and proof. If an id occurs more
        // than once, the last order scanned wins.
        for (order in allOrders) {
            for (returnRecord in order.returnRecords) {
                for (proof in returnRecord.proofs) {
                    returnProofMap[proof.id] = Triple(order.id, returnRecord.id, proof)
                }
            }
        }
        
        var restoredCount = 0
        var unmatchedCount = 0
        val unmatchedProofs = mutableListOf<Pair<String, File>>()
        
        returnProofImageDir.listFiles()?.forEach { imageFile ->
            try {
                val fileName = imageFile.name
                // The part of the name before the first .jpg is the proof id, matching the entry
                // names from backupReturnProofImages.
                val proofId = fileName.substringBefore(".jpg")
                
                // 复制到应用目录
                val destFile = File(returnProofsDir, fileName)
                FileInputStream(imageFile).use { input ->
                    destFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                
                // 构建新的URI
                val newUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    destFile
                ).toString()
                
                // 查找对应的退货凭证并更新
                if (returnProofMap.containsKey(proofId)) {
                    // Only the one proof inside the one record is replaced. Every other record and
                    // proof in the order is carried over unchanged through the data-class copies.
                    val (orderId, returnRecordId, oldProof) = returnProofMap[proofId]!!
                    
                    // 更新订单中的退货凭证
                    val order = OrderRepository.getOrderById(orderId)
                    // An order that cannot be fetched any more is skipped, and it is counted
                    // neither as restored nor as unmatched.
                    if (order != null) {
                        val updatedReturnRecords = order.returnRecords.map { record ->
                            if (record.id == returnRecordId) {
                                val updatedProofs = record.proofs.map { proof ->
                                    if (proof.id == proofId) {
                                        proof.copy(photoUrl = newUri)
                                    } else {
                                        proof
                                    }
                                }
                                record.copy(proofs = updatedProofs)
                            } else {
                                record
                            }
                        }
                        
                        val updatedOrder = order.copy(returnRecords = updatedReturnRecords)
                        OrderRepository.updateOrder(updatedOrder)
                        restoredCount++
                    }
                } else {
                    // Unmatched photos stay copied in return_proofs/ but are only reported through
                    // the count in the log.
                    unmatchedProofs.add(proofId to destFile)
                    unmatchedCount++
                    Log.w("BackupManager", "找不到匹配的退货凭证: proofId=$proofId")
                }
            } catch (e: Exception) {
                Log.e("BackupManager", "恢复退货凭证图片时出错: ${imageFile.name}", e)
            }
        }
        
        if (unmatchedProofs.isNotEmpty()) {
            Log.w("BackupManager", "有 $unmatchedCount 个未匹配的退货凭证图片")
        }
        
        // 保存更改
        SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
        
        Log.d("BackupManager", "退货凭证图片恢复完成，共恢复 $restoredCount 个凭证，有 $unmatchedCount 个未匹配凭证")
    }
    
    /**
     * 恢复结果数据类
     */
    data class RestoreResult(val success: Boolean, val message: String)
}
