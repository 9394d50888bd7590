/*
 * Copies the media that merchant records point to (product images, customer avatars, stock and
 * purchase-batch vouchers, return-proof photos, delivery signatures and delivery-proof photos)
 * into a backup. On restore it copies those files back into app storage and rewrites the records
 * to point at the local copies. Backup methods build each entry name from record ids plus a
 * guessed extension, then hand the stored reference to addMediaReferenceToZip and
 * copyMediaReferenceToFile, which read content, file, path, HTTP or server-relative references.
 * Restore methods parse the same ids back out of the file names, so each backup naming scheme and
 * its restore parser must change together. Most restores only update records already present in
 * the repositories, so they take effect only after the record data has been loaded.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductRepository
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockRepository
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Besides the one HTTP client, the only state is the context, which supplies filesDir, cacheDir,
 * the external pictures directory, the ContentResolver and the FileProvider authority.
 */
class BackupRestoreMediaHelper(private val context: Context) {
    /**
     * Built once per helper and reused by every download, so calls share one connection pool.
     */
    private val downloadClient = OkHttpClient.Builder().build()

    /**
     * Takes imageUri when it is non-blank and not the literal text "null", otherwise imageUrl
     * under the same test. A product with neither still reaches addMediaReferenceToZip, which
     * returns false for a null reference and so is not counted.
     */
    fun backupProductImages(zipOut: ZipOutputStream, products: List<Product>): Int {
        var count = 0
        products.forEach { product ->
            val imageReference = product.imageUri?.takeIf { it.isNotBlank() && it != "null" } ?: product.imageUrl?.takeIf { it.isNotBlank() && it != "null" }
            // The entry name is product_images/<id>_image<ext>, the form restoreProductImages
            // splits on "_image". For example, id p7 with a .png URL gives
            // product_images/p7_image.png.
            if (addMediaReferenceToZip(zipOut, "product_images/${product.id}_image${guessFileExtension(imageReference)}", imageReference)) {
                count++
            }
        }
        return count
    }

    /**
     * Writes customer_avatars/<id>_avatar<ext> per customer, matching the "_avatar" split in
     * restoreCustomerAvatars. Avatars that cannot be read or downloaded are skipped and not
     * counted.
     */
    fun backupCustomerAvatars(zipOut: ZipOutputStream, customers: List<Customer>): Int {
        var count = 0
        customers.forEach { customer ->
            if (addMediaReferenceToZip(zipOut, "customer_avatars/${customer.id}_avatar${guessFileExtension(customer.avatarUrl)}", customer.avatarUrl)) {
                count++
            }
        }
        return count
    }

    /**
     * Numbers each record's images from 1 in list order, so the second image of record s5 becomes
     * stock_vouchers/s5_2.jpg. The restore side reads the number after the last "_" and sorts by
     * it. A failed image leaves a gap in the numbering instead of shifting the later ones.
     */
    fun backupStockVoucherImages(zipOut: ZipOutputStream, stockRecords: List<StockRecord>): Int {
        var count = 0
        stockRecords.forEach { record ->
            record.voucherImages.forEachIndexed { index, uriString ->
                if (addMediaReferenceToZip(zipOut, "stock_vouchers/${record.id}_${index + 1}${guessFileExtension(uriString)}", uriString)) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Same numbering as stock vouchers, under purchase_batch_vouchers/<batchId>_<n><ext>, read
     * back by restorePurchaseBatchVoucherImages.
     */
    fun backupPurchaseBatchVoucherImages(zipOut: ZipOutputStream, purchaseBatches: List<PurchaseBatch>): Int {
        var count = 0
        purchaseBatches.forEach { batch ->
            batch.voucherImages.forEachIndexed { index, uriString ->
                if (addMediaReferenceToZip(zipOut, "purchase_batch_vouchers/${batch.id}_${index + 1}${guessFileExtension(uriString)}", uriString)) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Walks order, then return record, then proof, and names each entry
     * <orderId>_<recordId>_<proofId><ext>. The restore side takes the last two "_" pieces as the
     * record and proof ids and joins the rest as the order id, so only the order id can contain
     * "_" and still map back correctly.
     */
    fun backupReturnProofImages(zipOut: ZipOutputStream, orders: List<Order>): Int {
        var count = 0
        orders.forEach { order ->
            order.returnRecords.forEach { record ->
                record.proofs.forEach { proof ->
                    if (addMediaReferenceToZip(zipOut, "return_proofs/${order.id}_${record.id}_${proof.id}${guessFileExtension(proof.photoUrl)}", proof.photoUrl)) {
                        count++
                    }
                }
            }
        }
        return count
    }

    /**
     * Writes one entry per delivery batch, named <orderId>_<batchId><ext>. On restore the text
     * after the last "_" is taken as the batch id, so only the order id can contain "_" and still
     * round-trip.
     */
    fun backupDeliverySignatureImages(zipOut: ZipOutputStream, orders: List<Order>): Int {
        var count = 0
        orders.forEach { order ->
            order.deliveryBatches.forEach { batch ->
                if (addMediaReferenceToZip(zipOut, "delivery_signatures/${order.id}_${batch.id}${guessFileExtension(batch.signatureImageUrl)}", batch.signatureImageUrl)) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Copies each backed-up file into filesDir/product_images under its own name and points the
     * product's imageUri at the copy. The product id is the text before the first "_image", so
     * p7_image.png maps to p7. Files for unknown ids are skipped, and unlike the other restores
     * nothing is returned.
     */
    fun restoreProductImages(imagesDir: File) {
        // Built once so each file is matched by id without rescanning. It reflects only products
        // loaded before this call.
        val productMap = ProductRepository.getAllProducts().associateBy { it.id }
        val imageStorageDir = File(context.filesDir, "product_images")
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs()
        }

        // listFiles returns null when the directory is missing or unreadable, which turns the
        // whole restore into a no-op.
        imagesDir.listFiles()?.forEach { imageFile ->
            try {
                val productId = imageFile.name.substringBefore("_image")
                // return@forEach moves on to the next file, not out of the method.
                val product = productMap[productId] ?: return@forEach
                val destinationFile = File(imageStorageDir, imageFile.name)

                // Opening the output stream truncates an existing file with the same name, so a
                // repeated restore overwrites the copy rather than duplicating it.
                imageFile.inputStream().use { input ->
                    destinationFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                val updatedProduct = product.copy(imageUri = Uri.fromFile(destinationFile).toString())
                ProductRepository.updateProduct(updatedProduct)
                Log.d("BackupRestoreMediaHelper", "已恢复商品图片: $productId -> ${destinationFile.absolutePath}")
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "恢复商品图片时出错: ${imageFile.name}", e)
            }
        }
    }

    /**
     * Same scheme as product images, stored under filesDir/customer_avatars with a URI from
     * buildLocalFileUri. Returns how many customers were updated. A copy or update that throws is
     * logged and not counted.
     */
    fun restoreCustomerAvatars(avatarsDir: File): Int {
        val customerMap = CustomerRepository.getAllCustomers().associateBy { it.id }
        val avatarStorageDir = File(context.filesDir, "customer_avatars")
        if (!avatarStorageDir.exists()) {
            avatarStorageDir.mkdirs()
        }

        var restoredCount = 0
        avatarsDir.listFiles()?.forEach { avatarFile ->
            try {
                val customerId = avatarFile.name.substringBefore("_avatar")
                val customer = customerMap[customerId] ?: return@forEach
                val destinationFile = File(avatarStorageDir, avatarFile.name)
                // overwrite = true is needed because File.copyTo throws FileAlreadyExistsException
                // when the destination already exists.
                avatarFile.copyTo(destinationFile, overwrite = true)

                CustomerRepository.updateCustomer(
                    customer.copy(avatarUrl = buildLocalFileUri(destinationFile)),
                    false
                )
                restoredCount++
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "恢复客户头像失败: ${avatarFile.name}", e)
            }
        }

        return restoredCount
    }

    /**
     * Copies vouchers to the external pictures directory, rebuilds each stock record's
     * voucherImages from the restored files, and writes the whole list back in one call. Returns 0
     * before copying anything when there are no records.
     */
    fun restoreStockVoucherImages(vouchersDir: File): Int {
        val currentRecords = StockRepository.getAllRecords()
        if (currentRecords.isEmpty()) return 0

        // getExternalFilesDir can return null when external storage is unavailable. A null parent
        // makes File treat the name as a plain relative path.
        val voucherStorageDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "stock_vouchers")
        if (!voucherStorageDir.exists()) {
            voucherStorageDir.mkdirs()
        }

        val restoredImages = mutableMapOf<String, MutableMap<Int, String>>()
        var restoredCount = 0
        vouchersDir.listFiles()?.forEach { imageFile ->
            try {
                // Both splits use the last separator, so s5_12_2.jpg gives record id s5_12 and
                // index 2. A file whose last piece is not a number is skipped before it is copied.
                // Record ids are not checked here, so files for unknown records are still copied
                // and counted, but the rebuild below ignores them.
                val fileNameWithoutExt = imageFile.name.substringBeforeLast(".")
                val recordId = fileNameWithoutExt.substringBeforeLast("_")
                val voucherIndex = fileNameWithoutExt.substringAfterLast("_").toIntOrNull() ?: return@forEach
                val destinationFile = File(voucherStorageDir, imageFile.name)
                imageFile.copyTo(destinationFile, overwrite = true)

                // Keyed by index so files can arrive in any listFiles order. A later file with the
                // same record id and index replaces the earlier URI.
                restoredImages.getOrPut(recordId) { mutableMapOf() }[voucherIndex] = buildLocalFileUri(destinationFile)
                restoredCount++
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "恢复库存凭证失败: ${imageFile.name}", e)
            }
        }

        if (restoredImages.isNotEmpty()) {
            // toSortedMap orders by index, so {2=b, 1=a} becomes [a, b]. Records with no restored
            // files keep their existing voucherImages.
            val rebuiltRecords = currentRecords.map { record ->
                val orderedImages = restoredImages[record.id]
                    ?.toSortedMap()
                    ?.values
                    ?.toList()
                    .orEmpty()

                if (orderedImages.isEmpty()) {
                    record
                } else {
                    record.copy(voucherImages = orderedImages)
                }
            }
            // The rebuilt list holds every record read at the start, changed or not, and is passed
            // as the record set for the current shop id.
            StockRepository.replaceRecordsForShop(
                MerchantApplication.getCurrentShopId(),
                rebuiltRecords
            )
        }

        return restoredCount
    }

    /**
     * Works like the stock variant, but each touched batch is saved separately through updateBatch
     * instead of replacing a whole list.
     */
    fun restorePurchaseBatchVoucherImages(vouchersDir: File): Int {
        val batchMap = PurchaseBatchRepository.getAllBatchesUnfiltered().associateBy { it.id }
        if (batchMap.isEmpty()) return 0

        val voucherStorageDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "purchase_batch_vouchers")
        if (!voucherStorageDir.exists()) {
            voucherStorageDir.mkdirs()
        }

        val restoredImages = mutableMapOf<String, MutableMap<Int, String>>()
        var restoredCount = 0
        vouchersDir.listFiles()?.forEach { imageFile ->
            try {
                val fileNameWithoutExt = imageFile.name.substringBeforeLast(".")
                val batchId = fileNameWithoutExt.substringBeforeLast("_")
                val voucherIndex = fileNameWithoutExt.substringAfterLast("_").toIntOrNull() ?: return@forEach
                // Checked before copying, so files for unknown batches are neither copied nor
                // counted.
                if (!batchMap.containsKey(batchId)) return@forEach

                val destinationFile = File(voucherStorageDir, imageFile.name)
                imageFile.copyTo(destinationFile, overwrite = true)
                restoredImages.getOrPut(batchId) { mutableMapOf() }[voucherIndex] = buildLocalFileUri(destinationFile)
                restoredCount++
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "恢复入库批次凭证失败: ${imageFile.name}", e)
            }
        }

        // Each batch's voucherImages is replaced by the restored list alone, so its length equals
        // the number of files restored for that batch.
        restoredImages.forEach { (batchId, imageMap) ->
            val existingBatch = batchMap[batchId] ?: return@forEach
            val orderedImages = imageMap.toSortedMap().values.toList()
            PurchaseBatchRepository.updateBatch(
                existingBatch.copy(voucherImages = orderedImages),
                false
            )
        }

        return restoredCount
    }

    /**
     * Restores one proof photo per file and saves the owning order each time. An order with
     * several proofs is therefore looked up and saved once per file.
     */
    fun restoreReturnProofImages(returnProofsDir: File): Int {
        val proofStorageDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "return_proofs")
        if (!proofStorageDir.exists()) {
            proofStorageDir.mkdirs()
        }

        var restoredCount = 0
        returnProofsDir.listFiles()?.forEach { imageFile ->
            try {
                // ord_1_r9_p4.png splits into [ord, 1, r9, p4], giving proof p4, return record r9
                // and order ord_1. Names with fewer than three pieces cannot hold all three ids
                // and are skipped.
                val parts = imageFile.name.substringBeforeLast(".").split("_")
                if (parts.size < 3) return@forEach
                val proofId = parts.last()
                val returnRecordId = parts[parts.size - 2]
                val orderId = parts.dropLast(2).joinToString("_")
                val order = OrderRepository.getOrderById(orderId) ?: return@forEach
                val destinationFile = File(proofStorageDir, imageFile.name)
                // The file is copied before the order is searched for a matching record and proof.
                // An unmatched file still lands in return_proofs but is not counted.
                imageFile.copyTo(destinationFile, overwrite = true)
                val restoredUri = buildLocalFileUri(destinationFile)

                // Set inside the map lambda. It stays false when no record and proof match, and
                // then the order is neither saved nor counted.
                var updated = false
                val updatedRecords = order.returnRecords.map { record ->
                    if (record.id != returnRecordId) {
                        record
                    } else {
                        record.copy(
                            proofs = record.proofs.map { proof ->
                                if (proof.id != proofId) {
                                    proof
                                } else {
                                    updated = true
                                    proof.copy(photoUrl = restoredUri)
                                }
                            }
                        )
                    }
                }

                if (updated) {
                    OrderRepository.updateOrder(
                        order.copy(returnRecords = updatedRecords)
                    )
                    restoredCount++
                }
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "恢复退货凭证失败: ${imageFile.name}", e)
            }
        }

        return restoredCount
    }

    /**
     * Restores signature images and saves each updated batch both inside its order and through
     * DeliveryRepository.addDeliveryBatch.
     */
    fun restoreDeliverySignatureImages(signaturesDir: File): Int {
        val signatureStorageDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "delivery_signatures")
        if (!signatureStorageDir.exists()) {
            signatureStorageDir.mkdirs()
        }

        var restoredCount = 0
        signaturesDir.listFiles()?.forEach { imageFile ->
            try {
                // ord_1_b3.jpg gives batch b3 and order ord_1. A name with no "_" yields one piece
                // and is skipped.
                val parts = imageFile.name.substringBeforeLast(".").split("_")
                if (parts.size < 2) return@forEach
                val batchId = parts.last()
                val orderId = parts.dropLast(1).joinToString("_")
                val order = OrderRepository.getOrderById(orderId) ?: return@forEach
                val destinationFile = File(signatureStorageDir, imageFile.name)
                imageFile.copyTo(destinationFile, overwrite = true)
                val restoredUri = buildLocalFileUri(destinationFile)

                // Captured from the map lambda so the updated batch can be passed to
                // DeliveryRepository after the order is saved.
                var batchToAdd: DeliveryBatch? = null
                val updatedBatches = order.deliveryBatches.map { batch ->
                    if (batch.id != batchId) {
                        batch
                    } else {
                        val updatedBatch = batch.copy(signatureImageUrl = restoredUri)
                        batchToAdd = updatedBatch
                        updatedBatch
                    }
                }

                // Copied into a local val because Kotlin cannot smart-cast a var that a lambda
                // captured and modified.
                val addedBatch = batchToAdd
                if (addedBatch != null) {
                    OrderRepository.updateOrder(
                        order.copy(deliveryBatches = updatedBatches)
                    )
                    // Receives the same batch object, already carrying the restored signature URI,
                    // that was written into the order.
                    DeliveryRepository.addDeliveryBatch(addedBatch)
                    restoredCount++
                }
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "恢复配送签字失败: ${imageFile.name}", e)
            }
        }

        return restoredCount
    }

    // 备份配送凭证照片，返回成功备份的配送凭证ID列表
    fun backupDeliveryProofImages(proofImagesDir: File): List<String> {
        // Unlike the ZIP-based backups, proofs are written as loose files <batchId>_<proofId><ext>
        // into proofImagesDir. The ids of the proofs whose photo was written are returned.
        val backedUpProofIds = mutableListOf<String>()
        try {
            Log.d("BackupRestoreMediaHelper", "开始备份配送凭证照片")
            if (!proofImagesDir.exists()) {
                proofImagesDir.mkdirs()
            }
            
            // 获取需要备份的配送凭证
            val deliveryProofs = DeliveryRepository.getAllDeliveryProofs()
            // Proofs whose batchId matches neither a batch in an order nor a batch in
            // DeliveryRepository are never visited by either pass below.
            val proofsByBatchId = deliveryProofs.groupBy { it.batchId }
            Log.d("BackupRestoreMediaHelper", "需要备份的配送凭证数量: ${deliveryProofs.size}")
            
            // 获取所有配送批次ID
            val allBatchIds = DeliveryRepository.getAllDeliveryBatches().map { it.id }
            
            // 处理每个订单的配送批次凭证
            val processedProofIds = mutableSetOf<String>() // 记录已处理的凭证ID
            
            // 先处理来自订单的配送凭证
            val allOrders = OrderRepository.getAllOrders()
            var successCount = 0
            var errorCount = 0
            Log.d("BackupRestoreMediaHelper", "处理来自 ${allOrders.size} 个订单的配送批次凭证")
            // Flattens every order's batches into (orderId, batchId, proof) triples. A batch
            // listed in two orders yields its proofs twice, and the shared processedProofIds set
            // turns the repeat into a skip.
            val collectedProofs = allOrders.flatMap { order ->
                order.deliveryBatches.flatMap { batch ->
                    (proofsByBatchId[batch.id] ?: emptyList()).map { proof ->
                        Triple(order.id, batch.id, proof)
                    }
                }
            }
            Log.d("BackupRestoreMediaHelper", "从订单中收集到 ${collectedProofs.size} 个配送凭证")
            // backupDeliveryProof reports 1 for written, 2 for failed and 0 for skipped. Skips
            // change neither counter.
            for ((_, batchId, proof) in collectedProofs) {
                when (backupDeliveryProof(proof, batchId, proofImagesDir, processedProofIds, backedUpProofIds)) {
                    1 -> successCount++
                    2 -> errorCount++
                }
            }
            
            // 处理不在订单中的配送批次凭证
            Log.d("BackupRestoreMediaHelper", "处理不在订单中的配送批次凭证")
            
            // The second pass covers batches known only to DeliveryRepository. The any() scan over
            // every order runs once per batch.
            allBatchIds.forEach { batchId ->
                // 检查这个批次是否在任何订单中
                val inAnyOrder = allOrders.any { order -> 
                    order.deliveryBatches.any { it.id == batchId }
                }
                
                if (!inAnyOrder) {
                    // 这个批次不在任何订单中，检查是否有配送凭证
                    val batchProofs = proofsByBatchId[batchId] ?: emptyList()
                    Log.d("BackupRestoreMediaHelper", "处理批次 $batchId 的 ${batchProofs.size} 个配送凭证")
                    
                    batchProofs.forEach { proof ->
                        when (backupDeliveryProof(proof, batchId, proofImagesDir, processedProofIds, backedUpProofIds)) {
                            1 -> successCount++
                            2 -> errorCount++
                        }
                    }
                }
            }
            
            // The total is the number of proofs fetched. It can exceed success plus failure when
            // proofs are skipped or never reached.
            Log.d("BackupRestoreMediaHelper", "配送凭证照片备份完成，成功: $successCount, 失败: $errorCount, 总共: ${deliveryProofs.size}")
        } catch (e: Exception) {
            // A repository exception stops the remaining proofs, but the ids collected so far are
            // still returned.
            Log.e("BackupRestoreMediaHelper", "备份配送凭证照片过程中发生异常", e)
        }
        
        return backedUpProofIds
    }
    
    // 辅助方法：备份单个配送凭证
    // 返回值：1=成功，2=失败，0=跳过
    private fun backupDeliveryProof(
        proof: DeliveryProof, 
        batchId: String, 
        proofImagesDir: File, 
        processedProofIds: MutableSet<String>,
        backedUpProofIds: MutableList<String>
    ): Int {
        try {
            // A proof is marked processed only after a successful copy, so a proof that failed is
            // tried again if it is reached a second time.
            if (processedProofIds.contains(proof.id)) {
                Log.d("BackupRestoreMediaHelper", "跳过已处理的配送凭证: ${proof.id}")
                return 0
            }
            
            val imageUri = proof.photoUrl
            if (imageUri.isNullOrBlank()) {
                Log.w("BackupRestoreMediaHelper", "配送凭证 ${proof.id} 没有照片URL，跳过")
                return 0
            }
            
            // The restore side reads the batch id and proof id back from this name by splitting on
            // the last "_". The pair only comes back intact when the proof id contains no "_".
            val destFile = File(proofImagesDir, "${batchId}_${proof.id}${guessFileExtension(imageUri)}")
            try {
                val success = copyMediaReferenceToFile(imageUri, destFile)
                
                if (success && destFile.exists() && destFile.length() > 0L) {
                    Log.d("BackupRestoreMediaHelper", "配送凭证照片已备份: ${destFile.absolutePath}, 大小: ${destFile.length()}字节")
                    // backupedUpProofIds is the result handed back to the caller, while
                    // processedProofIds only guards against repeats within this run.
                    backedUpProofIds.add(proof.id)
                    processedProofIds.add(proof.id)
                    return 1
                } else {
                    Log.e("BackupRestoreMediaHelper", "配送凭证照片备份失败: ${destFile.absolutePath}")
                    return 2
                }
            } catch (e: Exception) {
                Log.e("BackupRestoreMediaHelper", "复制配送凭证照片时出错: ${proof.id}", e)
                return 2
            }
        } catch (e: Exception) {
            Log.e("BackupRestoreMediaHelper", "处理配送凭证 ${proof.id} 时出错", e)
            return 2
        }
    }

    /**
     * Picks a reader by the form of the reference and writes its bytes to targetFile. Returns true
     * only when a non-empty file results. A blank, null or "null" reference returns false without
     * touching the disk.
     */
    internal fun copyMediaReferenceToFile(reference: String?, targetFile: File): Boolean {
        val trimmedReference = reference?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return false
        // Creates missing parent directories. The Boolean result is ignored, and a failure
        // surfaces as an exception in the copy below.
        targetFile.parentFile?.mkdirs()
        return try {
            when {
                trimmedReference.startsWith("content://") -> {
                    context.contentResolver.openInputStream(Uri.parse(trimmedReference))?.use { input ->
                        copyInputStreamToFile(input, targetFile)
                    } ?: false
                }
                trimmedReference.startsWith("file://") -> {
                    val path = Uri.parse(trimmedReference).path ?: return false
                    val source = File(path)
                    if (!source.exists()) return false
                    source.inputStream().use { input -> copyInputStreamToFile(input, targetFile) }
                }
                trimmedReference.startsWith("/") -> {
                    val source = File(trimmedReference)
                    if (!source.exists()) return false
                    source.inputStream().use { input -> copyInputStreamToFile(input, targetFile) }
                }
                // http and https references are downloaded as they are. Any other scheme falls
                // through to the relative-path branch.
                trimmedReference.startsWith("http://") || trimmedReference.startsWith("https://") -> {
                    downloadRemoteFile(trimmedReference, targetFile)
                }
                else -> {
                    // Anything else is first tried as a relative local path. If no such file
                    // exists, ApiConfig.getImageUrl turns it into a full server URL and it is
                    // downloaded.
                    val localFile = File(trimmedReference)
                    if (localFile.exists()) {
                        localFile.inputStream().use { input -> copyInputStreamToFile(input, targetFile) }
                    } else {
                        val fallbackUrl = ApiConfig.getImageUrl(trimmedReference.trimStart('/'))
                        downloadRemoteFile(fallbackUrl, targetFile)
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from any branch, such as a SecurityException from the ContentResolver, end
            // here and give false.
            Log.e("BackupRestoreMediaHelper", "复制媒体文件失败: $trimmedReference", e)
            false
        }
    }

    /**
     * Stages the media in a cache temp file first, so a ZIP entry is opened only after the whole
     * source has been fetched. A failed download never leaves a partial entry in the archive.
     */
    private fun addMediaReferenceToZip(zipOut: ZipOutputStream, entryName: String, reference: String?): Boolean {
        // createTempFile sits outside the try, so an IOException here propagates to the calling
        // backup method instead of returning false.
        val temp = File.createTempFile("backup_media_", guessFileExtension(reference), context.cacheDir)
        return try {
            if (!copyMediaReferenceToFile(reference, temp)) {
                // A return inside try still runs the finally block, so the temp file is removed on
                // this path too.
                return false
            }
            // ZipOutputStream rejects a repeated entry name with ZipException, which the catch
            // turns into false.
            zipOut.putNextEntry(ZipEntry(entryName))
            temp.inputStream().use { input -> input.copyTo(zipOut) }
            zipOut.closeEntry()
            true
        } catch (e: Exception) {
            Log.e("BackupRestoreMediaHelper", "写入媒体到ZIP失败: $entryName", e)
            false
        } finally {
            if (temp.exists()) {
                temp.delete()
            }
        }
    }

    private fun buildLocalFileUri(targetFile: File): String {
        return runCatching {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                targetFile
            ).toString()
        }.getOrElse {
            Uri.fromFile(targetFile).toString()
        }
    }

    /**
     * Does not close inputStream, which the callers own inside their use blocks. An empty source
     * counts as a failure because the length check needs at least one byte.
     */
    private fun copyInputStreamToFile(inputStream: InputStream, targetFile: File): Boolean {
        return try {
            targetFile.outputStream().use { output ->
                inputStream.copyTo(output)
            }
            targetFile.exists() && targetFile.length() > 0L
        } catch (e: Exception) {
            Log.e("BackupRestoreMediaHelper", "写入临时媒体文件失败: ${targetFile.absolutePath}", e)
            false
        }
    }

    /**
     * execute() blocks the calling thread. Every backup path that can reach a remote reference
     * therefore has to run off the Android main thread, or NetworkOnMainThreadException is thrown.
     */
    private fun downloadRemoteFile(url: String, targetFile: File): Boolean {
        return try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            // use closes the response on every path, including the early return false for a
            // non-2xx status.
            downloadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("BackupRestoreMediaHelper", "下载远程媒体失败: ${response.code} - $url")
                    return false
                }
                // A missing body gives false. Otherwise the result of the size-checked copy is
                // returned.
                response.body?.byteStream()?.use { input ->
                    copyInputStreamToFile(input, targetFile)
                } ?: false
            }
        } catch (e: Exception) {
            Log.e("BackupRestoreMediaHelper", "下载远程媒体异常: $url", e)
            false
        }
    }

    private fun guessFileExtension(reference: String?): String {
        val cleanReference = reference
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.lowercase()
            .orEmpty()
        return when {
            cleanReference.endsWith(".png") -> ".png"
            cleanReference.endsWith(".webp") -> ".webp"
            cleanReference.endsWith(".gif") -> ".gif"
            cleanReference.endsWith(".jpeg") -> ".jpeg"
            cleanReference.endsWith(".heic") -> ".heic"
            cleanReference.endsWith(".heif") -> ".heif"
            else -> ".jpg"
        }
    }

    /**
     * 恢复配送凭证照片
     * 根据文件名格式"batchId_proofId.jpg"恢复照片，并更新DeliveryProof的photoUrl
     * 照片存储到delivery_proofs目录，并直接更新DeliveryRepository中的数据
     * 元数据中不存在的照片，按文件名中的批次ID恢复或创建新批次
     */
    fun restoreDeliveryProofImages(proofsDir: File) {
        // The outer try keeps every exception inside this method. Failures are only logged, and
        // callers get no count back.
        try {
            Log.d("BackupRestoreMediaHelper", "开始恢复配送凭证照片，照片目录：${proofsDir.absolutePath}")
            
            // 创建目标目录
            val targetDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "delivery_proofs")
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            
            // 列出备份中的所有照片文件
            val photoFiles = proofsDir.listFiles() ?: emptyArray<File>()
            Log.d("BackupRestoreMediaHelper", "找到 ${photoFiles.size} 个配送凭证照片文件")
            
            // 获取所有现有的配送凭证，构建映射表
            val existingDeliveryProofs = DeliveryRepository.getAllDeliveryProofs()
            // Both maps are built once before the loop. A proof added while processing one file is
            // not seen when a later file in the same run has the same proof id.
            val existingProofMap = existingDeliveryProofs.associateBy { it.id }
            
            // 获取所有存在的配送批次，构建映射表
            val existingBatches = DeliveryRepository.getAllDeliveryBatches()
            val existingBatchMap = existingBatches.associateBy { it.id }
            
            // 获取所有订单，用于查找孤儿凭证所属的批次
            val allOrders = OrderRepository.getAllOrders()
            
            Log.d("BackupRestoreMediaHelper", "DeliveryRepository中现有配送凭证数量: ${existingDeliveryProofs.size}，批次数量: ${existingBatches.size}")
            
            // Counts both URI updates of existing proofs and new proofs created for existing
            // batches.
            var updatedCount = 0
            // 存储孤儿凭证信息 (batchId, proofId, file)
            val orphanProofs = mutableListOf<Triple<String, String, File>>() 
            
            photoFiles.forEach { sourceFile ->
                try {
                    val fileName = sourceFile.name
                    Log.d("BackupRestoreMediaHelper", "正在处理配送凭证照片: $fileName")
                    
                    // 确保文件名格式正确（batchId_proofId.jpg）
                    if (!fileName.contains("_") || !fileName.contains(".")) {
                        Log.w("BackupRestoreMediaHelper", "无效的配送凭证照片名称格式: $fileName，跳过此文件")
                        return@forEach
                    }
                    
                    // 解析文件名，提取batchId和proofId
                    val nameWithoutExt = fileName.substringBeforeLast(".")
                    val parts = nameWithoutExt.split("_")
                    if (parts.size < 2) {
                        Log.w("BackupRestoreMediaHelper", "无效的文件名格式: $fileName，无法解析批次ID和凭证ID")
                        return@forEach
                    }
                    
                    // a_b_p1.jpg gives batch a_b and proof p1. All pieces but the last form the
                    // batch id, the reverse of the split used in the other restores.
                    val batchId = parts.dropLast(1).joinToString("_")
                    val proofIdRaw = parts.last()
                    
                    val targetFile = File(targetDir, fileName)
                    
                    try {
                        // 确保父目录存在
                        targetFile.parentFile?.mkdirs()
                        
                        // 删除可能已存在的目标文件
                        if (targetFile.exists()) {
                            targetFile.delete()
                            Log.d("BackupRestoreMediaHelper", "删除已存在的目标文件: ${targetFile.absolutePath}")
                        }
                        
                        // 复制文件到应用私有目录
                        sourceFile.copyTo(targetFile, overwrite = true)
                        Log.d("BackupRestoreMediaHelper", "照片已复制到: ${targetFile.absolutePath}, 大小: ${targetFile.length()} 字节")
                        
                        // 验证文件是否成功复制
                        if (!targetFile.exists() || targetFile.length() == 0L) {
                            // Throwing here hands control to the fallback copy in the catch below
                            // rather than skipping the file.
                            throw IOException("文件复制失败或复制的文件大小为0: ${targetFile.absolutePath}")
                        }
                        
                        // 生成FileProvider URI
                        val fileUri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            targetFile
                        ).toString()
                        
                        // 直接更新DeliveryRepository中的数据
                        if (existingProofMap.containsKey(proofIdRaw)) {
                            // Matched by proof id alone. The batch id parsed from the file name is
                            // not compared with the proof's stored batch.
                            val success = DeliveryRepository.updateDeliveryProofUri(proofIdRaw, fileUri)
                            if (success) {
                                Log.d("BackupRestoreMediaHelper", "已更新配送凭证照片URI: $proofIdRaw -> $fileUri")
                                updatedCount++
                            } else {
                                Log.w("BackupRestoreMediaHelper", "无法更新配送凭证URI: $proofIdRaw")
                            }
                        } else {
                            // 配送凭证不在元数据中，检查是否有对应的批次数据
                            val batch = existingBatchMap[batchId]
                            
                            // With no batch in DeliveryRepository, the proof is set aside as an
                            // orphan together with its copied file and handled after every file
                            // has been processed.
                            if (batch != null) {
                                // 如果批次存在，创建新的配送凭证记录
                                val newProof = DeliveryProof(
                                    proofIdRaw,
                                    batchId,
                                    fileUri,
                                    batch.deliveryTime?.toEpochMilli() ?: System.currentTimeMillis(),  // 使用批次配送时间或当前时间
                                    "",
                                    "",
                                    "配送凭证"
                                )
                                
                                DeliveryRepository.addDeliveryProof(newProof)
                                Log.d("BackupRestoreMediaHelper", "已创建并添加新的配送凭证: $proofIdRaw -> $fileUri")
                                updatedCount++
                            } else {
                                // 批次不存在，记录为孤儿凭证
                                orphanProofs.add(Triple(batchId, proofIdRaw, targetFile))
                                Log.d("BackupRestoreMediaHelper", "将凭证添加到孤儿列表: 批次ID=$batchId, 凭证ID=$proofIdRaw")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("BackupRestoreMediaHelper", "复制照片或更新URI失败: ${e.message}", e)
                        // 尝试使用备选方式复制文件
                        try {
                            Log.d("BackupRestoreMediaHelper", "尝试使用备选方式复制文件...")
                            FileInputStream(sourceFile).use { input ->
                                FileOutputStream(targetFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                            
                            if (targetFile.exists() && targetFile.length() > 0) {
                                Log.d("BackupRestoreMediaHelper", "备选方式复制成功: ${targetFile.absolutePath}, 大小: ${targetFile.length()} 字节")
                                val fileUri = Uri.fromFile(targetFile).toString()
                                if (existingProofMap.containsKey(proofIdRaw)) {
                                    val success = DeliveryRepository.updateDeliveryProofUri(proofIdRaw, fileUri)
                                    if (success) {
                                        Log.d("BackupRestoreMediaHelper", "已使用备选方式更新配送凭证URI: $proofIdRaw -> $fileUri")
                                        updatedCount++
                                    }
                                }
                            }
                        } catch (e2: Exception) {
                            Log.e("BackupRestoreMediaHelper", "备选复制方式也失败: ${e2.message}", e2)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("BackupRestoreMediaHelper", "处理配送凭证照片过程中出错: ${e.message}", e)
                }
            }
            
            // 通过恢复机制处理的孤儿凭证数量
            var recoveredCount = 0
            // 处理孤儿凭证，尝试创建批次并添加
            if (orphanProofs.isNotEmpty()) {
                // Orphans are grouped by batch id so each missing batch is resolved once.
                Log.d("BackupRestoreMediaHelper", "开始处理 ${orphanProofs.size} 个孤儿凭证")
                
                // 按批次ID分组
                val proofsByBatchId = orphanProofs.groupBy { it.first }
                
                proofsByBatchId.forEach { (batchId, proofFiles) ->
                    try {
                        // 尝试找到包含此批次ID的订单
                        val orderWithBatch = allOrders.find { order ->
                            order.deliveryBatches.any { it.id == batchId }
                        }
                        
                        // When an order still lists the batch, that batch object is registered in
                        // DeliveryRepository again and each proof is attached to its original
                        // batch id.
                        if (orderWithBatch != null) {
                            // 找到包含此批次的订单，获取原始批次对象
                            val originalBatch = orderWithBatch.deliveryBatches.first { it.id == batchId }
                            
                            // 将批次添加到批次仓库
                            DeliveryRepository.addDeliveryBatch(originalBatch)
                            
                            // 为每个凭证创建记录
                            proofFiles.forEach { (_, proofId, file) ->
                                try {
                                    // Called again on the already-copied file. A failure here
                                    // loses only this proof, and the loop continues with the next
                                    // one.
                                    val uri = FileProvider.getUriForFile(
                                        context,
                                        "${context.packageName}.fileprovider",
                                        file
                                    ).toString()
                                    
                                    val newProof = DeliveryProof(
                                        proofId,
                                        batchId,
                                        uri,
                                        originalBatch.deliveryTime?.toEpochMilli() ?: System.currentTimeMillis(),
                                        "",
                                        "",
                                        "从备份恢复"
                                    )
                                    
                                    DeliveryRepository.addDeliveryProof(newProof)
                                    recoveredCount++
                                    Log.d("BackupRestoreMediaHelper", "已恢复孤儿凭证: $proofId -> $uri")
                                } catch (e: Exception) {
                                    Log.e("BackupRestoreMediaHelper", "恢复孤儿凭证失败: $proofId", e)
                                }
                            }
                        } else {
                            Log.d("BackupRestoreMediaHelper", "找不到包含批次 $batchId 的订单，尝试使用通用恢复机制")
                            
                            // 尝试使用任意一个订单，创建一个新的批次
                            val fallbackOrder = allOrders.firstOrNull()
                            // Otherwise the proofs are attached to a new recovery batch on the
                            // first order in the list, and the original batch id is kept in a text
                            // field. With no orders at all, no proofs are created, though their
                            // files stay in delivery_proofs.
                            if (fallbackOrder != null) {
                                // 创建一个新的批次，并添加到数据仓库
                                val newBatch = createRecoveryBatch(fallbackOrder.id, batchId)
                                
                                // 为每个凭证创建记录，关联到新创建的批次
                                proofFiles.forEach { (_, proofId, file) ->
                                    try {
                                        val uri = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.fileprovider",
                                            file
                                        ).toString()
                                        
                                        val newProof = DeliveryProof(
                                            proofId,
                                            newBatch.id,  // 使用新创建的批次ID
                                            uri,
                                            System.currentTimeMillis(),
                                            "",
                                            "从备份恢复(原批次ID: $batchId)",
                                            "从备份恢复"
                                        )
                                        
                                        DeliveryRepository.addDeliveryProof(newProof)
                                        recoveredCount++
                                        Log.d("BackupRestoreMediaHelper", "已将孤儿凭证添加到恢复批次: $proofId -> $uri")
                                    } catch (e: Exception) {
                                        Log.e("BackupRestoreMediaHelper", "添加孤儿凭证到恢复批次失败: $proofId", e)
                                    }
                                }
                            } else {
                                Log.e("BackupRestoreMediaHelper", "无法找到可用订单，无法恢复孤儿凭证: $batchId")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("BackupRestoreMediaHelper", "处理孤儿凭证时出错，批次ID: $batchId", e)
                    }
                }
            }
            
            // 保存更新
            DeliveryRepository.saveData()
            
            if (recoveredCount > 0) {
                Log.d("BackupRestoreMediaHelper", "配送凭证照片恢复完成，成功更新 ${updatedCount} 个照片URI，其中 ${recoveredCount} 个凭证是通过恢复机制处理的")
            } else {
                Log.d("BackupRestoreMediaHelper", "配送凭证照片恢复完成，成功更新 ${updatedCount} 个照片URI")
            }
        } catch (e: Exception) {
            Log.e("BackupRestoreMediaHelper", "恢复配送凭证照片过程中发生异常", e)
        }
    }
    
    // 辅助方法：创建一个恢复批次
    private fun createRecoveryBatch(orderId: String, originalBatchId: String = ""): DeliveryBatch {
        // The batch number is one past the highest number already recorded for the order, so
        // existing numbers 1 and 3 give 4, and none gives 1.
        val existingBatches = DeliveryRepository.getDeliveryBatchesByOrderId(orderId)
        val batchNumber = (existingBatches.maxOfOrNull { it.batchNumber } ?: 0) + 1
        
        // The id joins the current milliseconds with the original batch id, as in
        // recovery_<millis>_b9. The batch has no items and is marked DELIVERED at the current
        // instant.
        val batch = DeliveryBatch(
            id = "recovery_${System.currentTimeMillis()}_$originalBatchId",
            batchNumber = batchNumber,
            orderId = orderId,
            items = emptyList(),
            deliveryStatus = DeliveryStatus.DELIVERED,
            deliveryPerson = "系统",
            deliveryTime = Instant.now(),
            actualDeliveryTime = Instant.now()
        )
        
        // 添加到存储库
        DeliveryRepository.addDeliveryBatch(batch)
        
        Log.d("BackupRestoreMediaHelper", "已创建恢复批次: ${batch.id} 用于原批次: $originalBatchId")
        
        // 尝试将批次添加到匹配的订单中
        try {
            // 找到对应订单
            val targetOrder = OrderRepository.getOrderById(orderId)
            // The batch is added to DeliveryRepository before the order lookup, so it stays
            // registered even when the order is not found or the update throws.
            if (targetOrder != null) {
                // 添加批次到订单
                val updatedBatches = targetOrder.deliveryBatches.toMutableList()
                updatedBatches.add(batch)
                val updatedOrder = targetOrder.copy(deliveryBatches = updatedBatches)
                OrderRepository.updateOrder(updatedOrder)
                Log.d("BackupRestoreMediaHelper", "已将恢复批次 ${batch.id} 添加到订单 $orderId")
            }
        } catch (e: Exception) {
            // Only the message is logged. The batch is returned either way, so its proofs can
            // still be attached to it.
            Log.e("BackupRestoreMediaHelper", "将恢复批次添加到订单时出错: ${e.message}")
        }
        
        return batch
    }
}
