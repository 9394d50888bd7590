package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.PurchaseBatch
import org.json.JSONArray

class ApiSyncService {

    companion object {
        private const val TAG = "ApiSyncService"
    }

    /**
     * Converts a photo array leniently, with defaults for missing optional fields. A
     * receivedAtServer of zero or below is stored as null.
     */
    private fun JSONArray?.asAgriServicePhotos(): List<AgriServicePhoto> {
        // A null array parses to an empty list.
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                // Each element is parsed on its own, so an entry that is not an object or lacks
                // "url" is dropped and the remaining photos are still returned.
                runCatching {
                    val obj = getJSONObject(i)
                    // A blank or missing id gets a synthetic one from position and url; e.g. index
                    // 2 with url "a.jpg" gives "legacy-2-a.jpg". It only stays the same while the
                    // array order is unchanged.
                    val id = obj.optString("id").ifBlank { "legacy-$i-${obj.optString("url")}" }
                    AgriServicePhoto(
                        id = id,
                        url = obj.getString("url"),
                        capturedAtDevice = obj.optLong("capturedAtDevice"),
                        receivedAtServer = if (obj.isNull("receivedAtServer")) null else obj.optLong("receivedAtServer").takeIf { it > 0L },
                        address = obj.optString("address"),
                        addressSource = obj.optString("addressSource", "SERVICE_ADDRESS"),
                        latitude = if (obj.isNull("latitude")) null else obj.optDouble("latitude"),
                        longitude = if (obj.isNull("longitude")) null else obj.optDouble("longitude"),
                        coordinateType = obj.optString("coordinateType"),
                        isDeleted = obj.optBoolean("isDeleted", false),
                        stage = obj.optString("stage", "UNSPECIFIED")
                    )
                }.getOrNull()?.let(::add)
            }
        }
    }

    // =========================================================================
    // 手动解析专供入库批次的方法
    // =========================================================================
    private fun parsePurchaseBatches(arr: JSONArray): List<PurchaseBatch> {
        val list = mutableListOf<PurchaseBatch>()
        for (i in 0 until arr.length()) {
            // A failing entry, such as one without "id", is logged and skipped instead of aborting
            // the whole list.
            try {
                val obj = arr.getJSONObject(i)
                // A missing "voucherImages" array yields an empty image list, never null.
                val vImagesArr = obj.optJSONArray("voucherImages") ?: JSONArray()
                val vImages = mutableListOf<String>()
                for (j in 0 until vImagesArr.length()) vImages.add(vImagesArr.optString(j))
                // With no "createdAt", the parse time is used, and it also becomes the default for
                // purchaseDate and updatedAt. Parsing the same record twice then gives different
                // timestamps.
                val fallbackTime = obj.optLong("createdAt", System.currentTimeMillis())
                // On Android, optString returns the text "null" for a JSON null, so that text is
                // treated as absent along with blank strings.
                val batch = PurchaseBatch(
                    id = obj.getString("id"),
                    batchNumber = obj.optString("batchNumber", ""),
                    productId = obj.optString("productId", ""),
                    productName = obj.optString("productName", ""),
                    productCode = obj.optString("productCode").takeIf { it.isNotBlank() && it != "null" },
                    quantity = obj.optInt("quantity", 0),
                    unitCost = if (obj.has("unitCost") && !obj.isNull("unitCost")) obj.optDouble("unitCost") else 0.0,
                    totalCost = if (obj.has("totalCost") && !obj.isNull("totalCost")) obj.optDouble("totalCost") else 0.0,
                    remainingQuantity = obj.optInt("remainingQuantity", 0),
                    unit = obj.optString("unit", "袋"),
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
                    purchaseDate = obj.optLong("purchaseDate", fallbackTime),
                    expiryDate = if (obj.has("expiryDate") && !obj.isNull("expiryDate")) obj.optLong("expiryDate") else null,
                    voucherImages = vImages,
                    operatedBy = obj.optString("operatedBy", "系统"),
                    note = obj.optString("note").takeIf { it.isNotBlank() && it != "null" },
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseId = obj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                    warehouseName = obj.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = fallbackTime,
                    updatedAt = obj.optLong("updatedAt", fallbackTime),
                    isDeleted = obj.optBoolean("isDeleted", false),
                    deletedAt = if (obj.has("deletedAt") && !obj.isNull("deletedAt")) obj.optLong("deletedAt") else null,
                    deletedBy = obj.optString("deletedBy").takeIf { it.isNotBlank() && it != "null" },
                    deleteReason = obj.optString("deleteReason").takeIf { it.isNotBlank() && it != "null" }
                )
                list.add(batch)
            } catch (e: Exception) {
                Log.e(TAG, "解析入库批次失败: ${e.message}")
            }
        }
        return list
    }

}
