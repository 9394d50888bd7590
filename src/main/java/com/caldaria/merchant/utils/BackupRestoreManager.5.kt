package com.caldaria.merchant.utils

import android.content.Context
import android.util.Log
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import dagger.hilt.android.EntryPointAccessors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns orders, purchase batches, products and the signed-in user into org.json objects for
 * backup. The key strings written here are the stored format, so renaming a key changes what a
 * backup file contains.
 */
class BackupRestoreManager(private val context: Context) {

    /**
     * Builds one self-contained snapshot of an order with every child collection nested inline:
     * items, delivery batches with their own items and proofs, paper receipts, return, restock and
     * payment records. An empty collection is written as an empty array, never left out. NaN or
     * infinite numbers make org.json throw JSONException, and that exception reaches the caller.
     */
    private fun serializeOrderSnapshot(order: Order): JSONObject {
        return JSONObject().apply {
            put("id", order.id)
            put("orderNumber", order.orderNumber)
            put("customerId", order.customerId)
            put("customerName", order.customerName)
            put("customerPhone", order.customerPhone)
            put("address", order.address)
            put("totalAmount", order.totalAmount)
            // Enums are stored by constant name, so renaming a constant changes the stored string.
            put("status", order.status.name)
            put("createdAt", order.createdAt)
            // org.json's put removes the key when given a null value, so nullable fields pass
            // JSONObject.NULL to keep the key present with an explicit null.
            put("updatedAt", order.updatedAt ?: JSONObject.NULL)
            put("remarks", order.remarks)
            put("paymentStatus", order.paymentStatus.name)
            put("paymentMethod", order.paymentMethod.name)
            put("storeName", order.storeName)
            put("payStatus", order.payStatus)
            put("paidAmount", order.paidAmount ?: JSONObject.NULL)
            put("shopId", order.shopId ?: JSONObject.NULL)
            put("userId", order.userId ?: JSONObject.NULL)
            put("isDeleted", order.isDeleted)

            // Order-level items are written here, separately from the items nested under each
            // delivery batch below. A product can therefore show up in both places.
            val itemsArray = JSONArray()
            order.items.forEach { item ->
                itemsArray.put(JSONObject().apply {
                    put("id", item.id)
                    put("productId", item.productId)
                    put("productName", item.productName)
                    put("price", item.price)
                    put("quantity", item.quantity)
                    put("unit", item.unit)
                    put("subTotal", item.subTotal)
                })
            }
            put("items", itemsArray)

            val batchesArray = JSONArray()
            order.deliveryBatches.forEach { batch ->
                batchesArray.put(JSONObject().apply {
                    put("id", batch.id)
                    put("batchNumber", batch.batchNumber)
                    put("orderId", batch.orderId)
                    put("deliveryStatus", batch.deliveryStatus.name)
                    put("deliveryPerson", batch.deliveryPerson ?: JSONObject.NULL)
                    // Instants are written as epoch milliseconds. For example,
                    // 1970-01-01T00:00:01Z becomes 1000, and an unset time becomes an explicit
                    // null.
                    put("deliveryTime", batch.deliveryTime?.toEpochMilli() ?: JSONObject.NULL)
                    put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli() ?: JSONObject.NULL)
                    put("remarks", batch.remarks)
                    put("deliveryRemarks", batch.deliveryRemarks)
                    put("taskId", batch.taskId ?: JSONObject.NULL)
                    put("signatureImageUrl", batch.signatureImageUrl ?: JSONObject.NULL)
                    put("destinationAddress", batch.destinationAddress)
                    put("customerName", batch.customerName)
                    put("customerPhone", batch.customerPhone)

                    val batchItemsArray = JSONArray()
                    batch.items.forEach { batchItem ->
                        batchItemsArray.put(JSONObject().apply {
                            put("id", batchItem.id)
                            put("productId", batchItem.productId)
                            put("productName", batchItem.productName)
                            put("price", batchItem.price)
                            put("quantity", batchItem.quantity)
                            put("unit", batchItem.unit)
                            put("subTotal", batchItem.subTotal)
                        })
                    }
                    put("items", batchItemsArray)

                    val proofsArray = JSONArray()
                    batch.deliveryProofs.forEach { proof ->
                        proofsArray.put(JSONObject().apply {
                            put("id", proof.id)
                            put("batchId", proof.batchId)
                            put("photoUrl", proof.photoUrl)
                            put("uploadTime", proof.uploadTime)
                            put("location", proof.location)
                            put("note", proof.note ?: JSONObject.NULL)
                            put("type", proof.type ?: JSONObject.NULL)
                        })
                    }
                    put("deliveryProofs", proofsArray)
                })
            }
            put("deliveryBatches", batchesArray)

            val receiptsArray = JSONArray()
            order.paperReceipts.forEach { receipt ->
                receiptsArray.put(JSONObject().apply {
                    put("id", receipt.id)
                    put("photoUri", receipt.photoUri)
                    put("uploadDate", receipt.uploadDate)
                    put("description", receipt.description)
                    put("orderId", receipt.orderId)
                })
            }
            put("paperReceipts", receiptsArray)

            val returnsArray = JSONArray()
            // Return items record the orderItemId of the order item they refer to, not a full copy
            // of it, so that link is kept through this id.
            for (record in order.returnRecords) {
                returnsArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("orderId", record.orderId)
                    put("createdAt", record.createdAt)
                    put("remark", record.remark)

                    val returnItemsArray = JSONArray()
                    for (item in record.items) {
                        returnItemsArray.put(JSONObject().apply {
                            put("orderItemId", item.orderItemId)
                            put("productName", item.productName)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                        })
                    }
                    put("items", returnItemsArray)

                    val returnProofsArray = JSONArray()
                    for (proof in record.proofs) {
                        returnProofsArray.put(JSONObject().apply {
                            put("id", proof.id)
                            put("photoUrl", proof.photoUrl)
                            put("uploadTime", proof.uploadTime)
                            put("note", proof.note)
                        })
                    }
                    put("proofs", returnProofsArray)
                })
            }
            put("returnRecords", returnsArray)

            val restocksArray = JSONArray()
            // Restock items carry price in addition to the fields that return items carry.
            for (record in order.restockRecords) {
                restocksArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("orderId", record.orderId)
                    put("createdAt", record.createdAt)

                    val restockItemsArray = JSONArray()
                    for (item in record.items) {
                        restockItemsArray.put(JSONObject().apply {
                            put("orderItemId", item.orderItemId)
                            put("productName", item.productName)
                            put("quantity", item.quantity)
                            put("unit", item.unit)
                            put("price", item.price)
                        })
                    }
                    put("items", restockItemsArray)
                })
            }
            put("restockRecords", restocksArray)

            val paymentsArray = JSONArray()
            for (record in order.paymentRecords) {
                paymentsArray.put(JSONObject().apply {
                    put("id", record.id)
                    put("orderId", record.orderId)
                    // Both the record type and the payment method are stored by enum name.
                    put("type", record.type.name)
                    put("amount", record.amount)
                    put("paymentMethod", record.paymentMethod.name)
                    put("occurredAt", record.occurredAt)
                    put("note", record.note)
                    put("proofUrl", record.proofUrl ?: JSONObject.NULL)
                    put("operatorId", record.operatorId ?: JSONObject.NULL)
                    put("operatorName", record.operatorName)
                    put("createdAt", record.createdAt)
                    put("updatedAt", record.updatedAt)
                    put("isDeleted", record.isDeleted)
                })
            }
            put("paymentRecords", paymentsArray)
        }
    }

    /**
     * Returns null when no user is signed in, or when looking up the repository or reading its
     * fields throws. A backup can therefore be built without user data instead of failing.
     */
    private fun resolveCurrentUserJson(): JSONObject? {
        return try {
            // This class receives only a Context and no injected fields, so the Hilt entry point
            // is resolved here. fromApplication needs the application context, which is why
            // applicationContext is passed rather than the given context.
            val user = EntryPointAccessors.fromApplication(
                context.applicationContext,
                AuthRepositoryEntryPoint::class.java
            ).authRepository().currentUser.value ?: return null
            JSONObject().apply {
                put("id", user.id)
                put("email", user.email)
                put("username", user.username ?: JSONObject.NULL)
                put("displayName", user.displayName ?: JSONObject.NULL)
                put("avatarUrl", user.avatarUrl ?: JSONObject.NULL)
                put("phone", user.phone ?: JSONObject.NULL)
                put("businessName", user.businessName ?: JSONObject.NULL)
                put("businessType", user.businessType ?: JSONObject.NULL)
                put("wechatOpenId", user.wechatOpenId ?: JSONObject.NULL)
                put("wechatUnionId", user.wechatUnionId ?: JSONObject.NULL)
                // Unlike the nullable user fields, these timestamps are always present and are
                // written as epoch milliseconds.
                put("createdAt", user.createdAt.toEpochMilli())
                put("lastLoginAt", user.lastLoginAt.toEpochMilli())
                put("isEmailVerified", user.isEmailVerified)
                put("isActive", user.isActive)
                put("realName", user.realName ?: JSONObject.NULL)
                put("position", user.position)
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so the caller only ever sees a null.
            Log.e("BackupRestoreManager", "获取当前用户信息失败", e)
            null
        }
    }

    /**
     * Serializes every purchase batch field, including soft-delete fields. Deleted batches keep
     * their isDeleted flag and deletion details instead of being dropped.
     */
    internal fun serializePurchaseBatch(batch: PurchaseBatch): JSONObject {
        return JSONObject().apply {
            put("id", batch.id)
            put("batchNumber", batch.batchNumber)
            put("productId", batch.productId)
            put("productName", batch.productName)
            put("productCode", batch.productCode ?: JSONObject.NULL)
            put("quantity", batch.quantity)
            put("unitCost", batch.unitCost)
            put("totalCost", batch.totalCost)
            put("remainingQuantity", batch.remainingQuantity)
            put("unit", batch.unit)
            put("supplierName", batch.supplierName ?: JSONObject.NULL)
            put("supplierPhone", batch.supplierPhone ?: JSONObject.NULL)
            put("externalOrderNumber", batch.externalOrderNumber ?: JSONObject.NULL)
            put("manufacturer", batch.manufacturer ?: JSONObject.NULL)
            put("productionLicenseNumber", batch.productionLicenseNumber ?: JSONObject.NULL)
            put("specification", batch.specification ?: JSONObject.NULL)
            put("productionDateOrLot", batch.productionDateOrLot ?: JSONObject.NULL)
            put("sourceSystem", batch.sourceSystem ?: JSONObject.NULL)
            put("importBatchId", batch.importBatchId ?: JSONObject.NULL)
            put("affectsInventory", batch.affectsInventory)
            put("purchaseDate", batch.purchaseDate)
            put("expiryDate", batch.expiryDate ?: JSONObject.NULL)
            // The voucher image collection becomes a JSON array, which is empty when there are no
            // images.
            put("voucherImages", JSONArray(batch.voucherImages))
            put("operatedBy", batch.operatedBy)
            put("note", batch.note ?: JSONObject.NULL)
            put("shopId", batch.shopId ?: JSONObject.NULL)
            put("warehouseId", batch.warehouseId ?: JSONObject.NULL)
            put("warehouseName", batch.warehouseName ?: JSONObject.NULL)
            put("createdAt", batch.createdAt)
            put("updatedAt", batch.updatedAt)
            put("isDeleted", batch.isDeleted)
            // Deletion metadata is written even for batches that are not deleted, as explicit
            // nulls when unset.
            put("deletedAt", batch.deletedAt ?: JSONObject.NULL)
            put("deletedBy", batch.deletedBy ?: JSONObject.NULL)
            put("deleteReason", batch.deleteReason ?: JSONObject.NULL)
        }
    }

    /**
     * Serializes a product with every nullable attribute kept as an explicit null, so each product
     * object carries the same set of keys.
     */
    internal fun serializeProduct(product: Product): JSONObject {
        return JSONObject().apply {
            put("id", product.id)
            put("name", product.name)
            put("description", product.description)
            put("price", product.price)
            put("unit", product.unit)
            put("category", product.category.name)
            // The pesticide subcategory is a nullable enum stored by name. The seed subcategory is
            // written as-is.
            put("pesticideSubcategory", product.pesticideSubcategory?.name ?: JSONObject.NULL)
            put("seedSubcategory", product.seedSubcategory ?: JSONObject.NULL)
            put("stock", product.stock)
            put("orderStock", product.orderStock)
            put("imageUrl", product.imageUrl ?: JSONObject.NULL)
            put("imageUri", product.imageUri ?: JSONObject.NULL)
            put("isPopular", product.isPopular)
            put("productCode", product.productCode ?: JSONObject.NULL)
            put("specification", product.specification ?: JSONObject.NULL)
            put("weight", product.weight ?: JSONObject.NULL)
            put("costPrice", product.costPrice ?: JSONObject.NULL)
            put("nutrientContent", product.nutrientContent ?: JSONObject.NULL)
            put("growthCycle", product.growthCycle ?: JSONObject.NULL)
            put("accumulatedTemperature", product.accumulatedTemperature ?: JSONObject.NULL)
            put("brand", product.brand ?: JSONObject.NULL)
            put("registrationNumber", product.registrationNumber ?: JSONObject.NULL)
            put("registrant", product.registrant ?: JSONObject.NULL)
            put("manufacturer", product.manufacturer ?: JSONObject.NULL)
            put("productionLicenseNumber", product.productionLicenseNumber ?: JSONObject.NULL)
            put("applicationScope", product.applicationScope ?: JSONObject.NULL)
            put("salesStatus", product.salesStatus)
            put("baseUnit", product.baseUnit ?: JSONObject.NULL)
            put("outerUnit", product.outerUnit ?: JSONObject.NULL)
            // When unset, this is written as an explicit null, not zero.
            put("unitsPerOuterPackage", product.unitsPerOuterPackage ?: JSONObject.NULL)
            put("pricePending", product.pricePending)
            put("sourceSystem", product.sourceSystem ?: JSONObject.NULL)
            put("importBatchId", product.importBatchId ?: JSONObject.NULL)
            // Active ingredients are always written as an array, which may be empty.
            put("activeIngredients", JSONArray(product.activeIngredients))
            put("totalContent", product.totalContent ?: JSONObject.NULL)
            put("formulation", product.formulation ?: JSONObject.NULL)
            put("toxicity", product.toxicity ?: JSONObject.NULL)
            put("catalogProductId", product.catalogProductId ?: JSONObject.NULL)
            put("catalogVerifiedAt", product.catalogVerifiedAt ?: JSONObject.NULL)
            put("lowStockThreshold", product.lowStockThreshold)
            put("criticalStockThreshold", product.criticalStockThreshold)
            put("shopId", product.shopId ?: JSONObject.NULL)
            put("userId", product.userId ?: JSONObject.NULL)
            // Both the general update time and the stock update time are written, so the two stay
            // distinct in the backup.
            put("updatedAt", product.updatedAt)
            put("stockUpdatedAt", product.stockUpdatedAt)
            put("isDeleted", product.isDeleted)
        }
    }

}
