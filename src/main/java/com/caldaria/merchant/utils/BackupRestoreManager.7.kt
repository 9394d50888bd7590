package com.caldaria.merchant.utils

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.PurchaseBatch
import org.json.JSONArray

/**
 * Rebuilds model objects from the JSON arrays of a backup. Each parser returns a new list in input
 * order, and any array entry that is not a JSON object is skipped.
 */
class BackupRestoreManager {

    // ==========================================
    // JSON BACKUP & RESTORE
    // ==========================================

    internal fun parseProductsFromJsonArray(productsArray: JSONArray): List<Product> {
        // A product without "id" or "name" makes getString throw JSONException, which aborts the
        // whole array rather than skipping that entry. Text fields checked against "null" treat
        // that literal as absent, because org.json's optString returns the string "null" for an
        // explicit JSON null.
        val list = mutableListOf<Product>()
        // Read once per call and used only when an entry has no shopId or userId, so such rows are
        // restored into the currently active shop and user.
        val activeShopId = MerchantApplication.currentShopId
        val activeUserId = MerchantApplication.currentUserId

        for (i in 0 until productsArray.length()) {
            val obj = productsArray.optJSONObject(i) ?: continue
            val catRaw = obj.optString("category", "OTHER")
            // An unknown or misspelled category name falls back to OTHER instead of failing the
            // restore.
            val cat = runCatching {
                ProductCategory.valueOf(catRaw)
            }.getOrDefault(ProductCategory.OTHER)

            // optInt and optLong return 0 for a missing key, so the has/isNull checks together
            // with the positive-value test turn absent, null or non-positive values into null.
            // Missing timestamps take the clock time at parse, not the time of the backup.
            list.add(
                Product(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    description = obj.optString("description", ""),
                    price = obj.optDouble("price", 0.0),
                    unit = obj.optString("unit", "袋"),
                    category = cat,
                    pesticideSubcategory = obj.optString("pesticideSubcategory")
                        .takeIf { it.isNotBlank() && it != "null" }
                        ?.let { value -> runCatching { PesticideSubcategory.valueOf(value) }.getOrNull() },
                    seedSubcategory = obj.optString("seedSubcategory").takeIf { it.isNotBlank() && it != "null" },
                    stock = obj.optInt("stock", 0),
                    orderStock = obj.optInt("orderStock", -1),
                    imageUrl = obj.optString("imageUrl").takeIf { it.isNotBlank() && it != "null" },
                    imageUri = obj.optString("imageUri").takeIf { it.isNotBlank() && it != "null" },
                    isPopular = obj.optBoolean("isPopular", false),
                    productCode = obj.optString("productCode").takeIf { it.isNotBlank() },
                    specification = obj.optString("specification").takeIf { it.isNotBlank() },
                    weight = obj.optDoubleValueOrNull("weight"),
                    costPrice = obj.optDoubleValueOrNull("costPrice"),
                    nutrientContent = obj.optString("nutrientContent").takeIf { it.isNotBlank() },
                    growthCycle = obj.optString("growthCycle").takeIf { it.isNotBlank() },
                    accumulatedTemperature = obj.optString("accumulatedTemperature").takeIf { it.isNotBlank() },
                    brand = obj.optString("brand").takeIf { it.isNotBlank() },
                    registrationNumber = obj.optString("registrationNumber").takeIf { it.isNotBlank() && it != "null" },
                    registrant = obj.optString("registrant").takeIf { it.isNotBlank() && it != "null" },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    applicationScope = obj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                    salesStatus = obj.optString("salesStatus", "ACTIVE"),
                    baseUnit = obj.optString("baseUnit").takeIf { it.isNotBlank() && it != "null" },
                    outerUnit = obj.optString("outerUnit").takeIf { it.isNotBlank() && it != "null" },
                    unitsPerOuterPackage = obj.optInt("unitsPerOuterPackage")
                        .takeIf { obj.has("unitsPerOuterPackage") && !obj.isNull("unitsPerOuterPackage") && it > 0 },
                    pricePending = obj.optBoolean("pricePending", false),
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    activeIngredients = obj.optJSONArray("activeIngredients")?.let { array ->
                        (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
                    }.orEmpty(),
                    totalContent = obj.optString("totalContent").takeIf { it.isNotBlank() && it != "null" },
                    formulation = obj.optString("formulation").takeIf { it.isNotBlank() && it != "null" },
                    toxicity = obj.optString("toxicity").takeIf { it.isNotBlank() && it != "null" },
                    catalogProductId = obj.optString("catalogProductId").takeIf { it.isNotBlank() && it != "null" },
                    catalogVerifiedAt = obj.optLong("catalogVerifiedAt")
                        .takeIf { obj.has("catalogVerifiedAt") && !obj.isNull("catalogVerifiedAt") && it > 0L },
                    lowStockThreshold = obj.optInt("lowStockThreshold", 10),
                    criticalStockThreshold = obj.optInt("criticalStockThreshold", 3),
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() } ?: activeShopId,
                    userId = obj.optString("userId").takeIf { it.isNotBlank() } ?: activeUserId,
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    stockUpdatedAt = obj.optLong("stockUpdatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted", false)
                )
            )
        }
        return list
    }

    internal fun parseNotesFromJsonArray(notesArray: JSONArray): List<Note> {
        val list = mutableListOf<Note>()
        val activeShopId = MerchantApplication.currentShopId
        val activeUserId = MerchantApplication.currentUserId
        for (i in 0 until notesArray.length()) {
            val obj = notesArray.optJSONObject(i) ?: continue
            // Notes without an id are skipped
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
            // Missing title or content become empty strings, since optString without a fallback
            // returns "" for an absent key.
            list.add(
                Note(
                    id = id,
                    title = obj.optString("title"),
                    content = obj.optString("content"),
                    isPinned = obj.optBoolean("isPinned", false),
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: activeShopId,
                    userId = obj.optString("userId").takeIf { it.isNotBlank() && it != "null" } ?: activeUserId,
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted", false)
                )
            )
        }
        return list
    }

    /**
     * Missing "id" or "productId" throws and aborts the whole array. Batches get only a shopId
     * fallback and have no userId.
     */
    internal fun parsePurchaseBatchesFromJsonArray(batchesArray: JSONArray): List<PurchaseBatch> {
        val activeShopId = MerchantApplication.currentShopId
        val list = mutableListOf<PurchaseBatch>()
        // The index i also counts skipped entries, so a blank batchNumber on the third array
        // element becomes "RESTORE-3" even when earlier elements were skipped.
        for (i in 0 until batchesArray.length()) {
            val obj = batchesArray.optJSONObject(i) ?: continue
            val voucherImages = mutableListOf<String>()
            // A missing voucherImages array yields an empty list, and blank paths inside it are
            // dropped.
            val imagesArray = obj.optJSONArray("voucherImages") ?: JSONArray()
            for (j in 0 until imagesArray.length()) {
                val path = imagesArray.optString(j)
                if (path.isNotBlank()) {
                    voucherImages.add(path)
                }
            }
            // Without remainingQuantity a batch counts as fully unused, with remaining equal to
            // quantity. A missing updatedAt falls back to createdAt, then to the current time.
            list.add(
                PurchaseBatch(
                    id = obj.getString("id"),
                    batchNumber = obj.optString("batchNumber").ifBlank { "RESTORE-${i + 1}" },
                    productId = obj.getString("productId"),
                    productName = obj.optString("productName"),
                    productCode = obj.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    quantity = obj.optInt("quantity", 0),
                    unitCost = obj.optDouble("unitCost", 0.0),
                    totalCost = obj.optDouble("totalCost", 0.0),
                    remainingQuantity = obj.optInt("remainingQuantity", obj.optInt("quantity", 0)),
                    unit = obj.optString("unit", "件"),
                    supplierName = obj.optString("supplierName").takeIf { it.isNotBlank() && it != "null" },
                    supplierPhone = obj.optString("supplierPhone").takeIf { it.isNotBlank() && it != "null" },
                    externalOrderNumber = obj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                    manufacturer = obj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                    productionLicenseNumber = obj.optString("productionLicenseNumber").takeIf { it.isNotBlank() && it != "null" },
                    specification = obj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                    productionDateOrLot = obj.optString("productionDateOrLot").takeIf { it.isNotBlank() && it != "null" },
                    sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                    importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                    affectsInventory = obj.optBoolean("affectsInventory", true),
                    purchaseDate = obj.optLong("purchaseDate", System.currentTimeMillis()),
                    expiryDate = obj.optLong("expiryDate").takeIf { obj.has("expiryDate") && !obj.isNull("expiryDate") && it > 0L },
                    voucherImages = voucherImages,
                    operatedBy = obj.optString("operatedBy", "系统恢复"),
                    note = obj.optString("note").takeIf { it.isNotBlank() && it != "null" },
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: activeShopId,
                    warehouseId = obj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseName = obj.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", obj.optLong("createdAt", System.currentTimeMillis())),
                    isDeleted = obj.optBoolean("isDeleted", false),
                    deletedAt = obj.optLong("deletedAt").takeIf { obj.has("deletedAt") && !obj.isNull("deletedAt") && it > 0L },
                    deletedBy = obj.optString("deletedBy").takeIf { it.isNotBlank() && it != "null" },
                    deleteReason = obj.optString("deleteReason").takeIf { it.isNotBlank() && it != "null" },
                )
            )
        }
        return list
    }
}
