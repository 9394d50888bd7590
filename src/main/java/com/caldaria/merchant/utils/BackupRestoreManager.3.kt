package com.caldaria.merchant.utils

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.RegionRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class BackupRestoreManager {

    private var operationalBackupSnapshotJson: String? = null

    // ============ 全包：shop_full_package 扩展条目 ============

    internal fun appendExtendedBackupEntries(
        zipOut: ZipOutputStream,
        products: List<Product>,
        orders: List<Order>,
        customers: List<Customer>,
        purchaseBatches: List<PurchaseBatch>
    ) {
        // Writes the extended shop_full_package entries in a fixed order: notes.json,
        // stock_records.json, the optional warehouse and operational snapshots, regions.json, then
        // shop_snapshot.json, which embeds all of them. A throw midway leaves the earlier entries
        // already in the zip.
        val stockRecordsScoped = stockRecordsForCurrentScope()
        val regionsAll = RegionRepository.regions.value
        val agriCases = AgriServiceRepository.getAllCasesUnfiltered()
        val notesForScope = notesForCurrentScope()
        // Built once and reused. The same array is written as notes.json and embedded under
        // "notes" in shop_snapshot.json, so both copies always match.
        val notesJson = org.json.JSONArray().apply {
            notesForScope.forEach { put(serializeNote(it)) }
        }
        archiveHelper.addFileToZip(zipOut, "notes.json", notesJson.toString(2).toByteArray())
        val purchaseBatchesJson = org.json.JSONArray().apply {
            purchaseBatches.forEach { batch -> put(serializePurchaseBatch(batch)) }
        }
        val stockRecordsJson = org.json.JSONArray().apply {
            stockRecordsScoped.forEach { record ->
                put(JSONObject().apply {
                    put("id", record.id)
                    put("productId", record.productId)
                    put("productName", record.productName)
                    /**
                     * org.json's put with a null value removes the key. JSONObject.NULL keeps the
                     * key present with an explicit null, so every record has the same set of keys.
                     */
                    put("productCode", record.productCode ?: JSONObject.NULL)
                    /**
                     * Stores the enum constant's name, so renaming a constant changes what goes
                     * into the backup.
                     */
                    put("operationType", record.operationType.name)
                    put("quantity", record.quantity)
                    put("beforeQuantity", record.beforeQuantity)
                    put("afterQuantity", record.afterQuantity)
                    put("unit", record.unit)
                    put("unitPrice", record.unitPrice ?: JSONObject.NULL)
                    put("totalAmount", record.totalAmount ?: JSONObject.NULL)
                    put("operatedBy", record.operatedBy)
                    put("reason", record.reason ?: JSONObject.NULL)
                    put("batchNumber", record.batchNumber ?: JSONObject.NULL)
                    put("voucherImages", org.json.JSONArray(record.voucherImages))
                    put("supplierName", record.supplierName ?: JSONObject.NULL)
                    /**
                     * Epoch milliseconds, which makes the value independent of time zone.
                     */
                    put("timestamp", record.timestamp.toEpochMilli())
                    put("note", record.note ?: JSONObject.NULL)
                    put("shopId", record.shopId ?: JSONObject.NULL)
                    put("relatedOrderId", record.relatedOrderId ?: JSONObject.NULL)
                    put("relatedOrderNumber", record.relatedOrderNumber ?: JSONObject.NULL)
                    put("relatedBatchId", record.relatedBatchId ?: JSONObject.NULL)
                    put("relatedBatchNumber", record.relatedBatchNumber ?: JSONObject.NULL)
                    put("warehouseId", record.warehouseId ?: JSONObject.NULL)
                    put("warehouseName", record.warehouseName ?: JSONObject.NULL)
                    put("warehouseBeforeQuantity", record.warehouseBeforeQuantity ?: JSONObject.NULL)
                    put("warehouseAfterQuantity", record.warehouseAfterQuantity ?: JSONObject.NULL)
                    put("transferId", record.transferId ?: JSONObject.NULL)
                    put("items", org.json.JSONArray().apply {
                        record.items.forEach { item ->
                            put(JSONObject().apply {
                                put("productId", item.productId)
                                put("productName", item.productName)
                                put("productCode", item.productCode ?: JSONObject.NULL)
                                put("quantity", item.quantity)
                                put("unit", item.unit)
                                put("unitPrice", item.unitPrice ?: JSONObject.NULL)
                            })
                        }
                    })
                })
            }
        }

        archiveHelper.addFileToZip(zipOut, "stock_records.json", stockRecordsJson.toString(2).toByteArray())
        WarehouseRepository.getBackupSnapshotJson()?.let { warehouseSnapshot ->
            archiveHelper.addFileToZip(zipOut, "warehouse_snapshot.json", warehouseSnapshot.toByteArray())
        }
        // Both the file and the embedded "operationalSnapshot" key are written only when a
        // snapshot has been set. When it is null, both are absent.
        operationalBackupSnapshotJson?.let { snapshotJson ->
            archiveHelper.addFileToZip(zipOut, "operational_snapshot.json", snapshotJson.toByteArray())
        }
        val regionsJson = org.json.JSONArray().apply {
            regionsAll.forEach { put(it) }
        }
        archiveHelper.addFileToZip(zipOut, "regions.json", regionsJson.toString(2).toByteArray())
        val shopSnapshot = JSONObject().apply {
            put("exportType", "shop_full_package")
            // Local wall-clock time with no zone in the string, formatted with the device's
            // default locale.
            put("backupDate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            put("shopId", MerchantApplication.currentShopId ?: JSONObject.NULL)
            put("userId", MerchantApplication.currentUserId ?: JSONObject.NULL)
            put("shopName", getShopName())
            put("currentUser", resolveCurrentUserJson() ?: JSONObject.NULL)
            put("counts", JSONObject().apply {
                put("products", products.size)
                put("orders", orders.size)
                put("customers", customers.size)
                put("purchaseBatches", purchaseBatches.size)
                put("stockRecords", stockRecordsScoped.size)
                // Taken from the repository's current warehouse list, not from the warehouse
                // snapshot text.
                put("warehouses", WarehouseRepository.warehouses.value.size)
                put("regions", regionsAll.size)
                // Counts exclude deleted cases and notes, but the arrays below include them. For
                // example, 5 cases with 2 deleted give a count of 3 and an array of 5.
                put("agriServiceCases", agriCases.count { !it.isDeleted })
                put("notes", notesForScope.count { !it.isDeleted })
            })
            put("products", org.json.JSONArray().apply {
                products.forEach { product -> put(serializeProduct(product)) }
            })
            put("purchaseBatches", purchaseBatchesJson)
            put("customers", org.json.JSONArray().apply {
                customers.forEach { customer ->
                    put(JSONObject().apply {
                        put("id", customer.id)
                        put("name", customer.name)
                        put("phone", customer.phone)
                        put("address", customer.address)
                        put("type", customer.type)
                        put("notes", customer.notes)
                        put("hasDebt", customer.hasDebt)
                        put("orderIds", org.json.JSONArray(customer.orderIds))
                        put("avatarUrl", customer.avatarUrl ?: JSONObject.NULL)
                        put("tags", org.json.JSONArray(customer.tags))
                        put("shopId", customer.shopId ?: JSONObject.NULL)
                        put("userId", customer.userId ?: JSONObject.NULL)
                        put("updatedAt", customer.updatedAt)
                    })
                }
            })
            put("orders", org.json.JSONArray().apply {
                orders.forEach { order -> put(serializeOrderSnapshot(order)) }
            })
            // The same array instance that was written to stock_records.json.
            put("stockRecords", stockRecordsJson)
            // The snapshot text is fetched again here and must parse as a JSON object. Otherwise
            // JSONObject throws and shop_snapshot.json is never written.
            WarehouseRepository.getBackupSnapshotJson()?.let { put("warehouseSnapshot", JSONObject(it)) }
            // Must hold JSON object text. JSONObject(it) throws on anything else, after
            // operational_snapshot.json has already been added.
            operationalBackupSnapshotJson?.let { put("operationalSnapshot", JSONObject(it)) }
            put("regions", regionsJson)
            put("notes", notesJson)
            put("agriServiceCases", org.json.JSONArray().apply {
                agriCases.forEach { put(serializeAgriServiceCase(it)) }
            })
        }
        archiveHelper.addFileToZip(zipOut, "shop_snapshot.json", shopSnapshot.toString(2).toByteArray())
    }

    /**
     * Serializes soft-deleted records and photos too, carrying their isDeleted flags, so deletions
     * survive in the backup.
     */
    private fun serializeAgriServiceCase(case: AgriServiceCase): JSONObject = JSONObject().apply {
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
        // Writes the resolved workflow, effect and completeness values rather than the raw fields,
        // so the backup holds the effective status.
        put("workflowStatus", case.resolvedWorkflowStatus)
        put("effectStatus", case.resolvedEffectStatus)
        put("completenessStatus", case.resolvedCompletenessStatus)
        put("assigneeName", case.assigneeName)
        // Optional fields use JSONObject.NULL so the key is kept when the value is absent.
        put("nextFollowUpAt", case.nextFollowUpAt ?: JSONObject.NULL)
        put("records", org.json.JSONArray().apply {
            case.records.forEach { record ->
                put(JSONObject().apply {
                    put("id", record.id)
                    put("serviceTime", record.serviceTime)
                    put("type", record.type)
                    put("description", record.description)
                    put("solution", record.solution)
                    put("feedback", record.feedback)
                    put("result", record.result)
                    put("imageUrls", org.json.JSONArray(record.imageUrls))
                    put("photos", org.json.JSONArray().apply {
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
                                put("isDeleted", photo.isDeleted)
                                put("stage", photo.stage)
                            })
                        }
                    })
                    put("photoAddress", record.photoAddress)
                    put("photoTakenAt", record.photoTakenAt)
                    put("productIds", org.json.JSONArray(record.productIds))
                    put("productNames", org.json.JSONArray(record.productNames))
                    put("nodeType", record.nodeType)
                    put("operatorName", record.operatorName)
                    put("severity", record.severity)
                    put("affectedScope", record.affectedScope)
                    put("diagnosis", record.diagnosis)
                    put("diagnosisBasis", record.diagnosisBasis)
                    put("recommendationItems", jsonAgriProductUsages(record.recommendationItems))
                    put("actualUsageItems", jsonAgriProductUsages(record.actualUsageItems))
                    put("updatedAt", record.updatedAt)
                    put("isDeleted", record.isDeleted)
                })
            }
        })
        put("shopId", case.shopId ?: JSONObject.NULL)
        put("userId", case.userId ?: JSONObject.NULL)
        put("createdAt", case.createdAt)
        put("updatedAt", case.updatedAt)
        put("isDeleted", case.isDeleted)
    }
}
