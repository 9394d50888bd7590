/*
 * Converts the order-sync JSON exchanged with the server to and from the app's data models, and
 * reconciles local and cloud lists. mergeData asks getUpdatedAt for timestamps and keeps the newer
 * copy of each id. The parse functions read a JSONArray element by element, using parseStringField
 * and parseDoubleField where values may arrive as plain text, numbers or wrapper objects. The list
 * parsers log and skip any element whose parsing throws, so one bad entry does not abort the whole
 * list. The toXxxJsonArray extensions write the keys their matching parsers read, so renaming a
 * key on one side needs the same change on the other.
 */
package com.caldaria.merchant.data.api

import android.util.Log

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderPaymentType
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord

import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by every log call in these functions, so their messages appear under the sync service's
 * tag.
 */
private const val TAG = "ApiSyncService"

/**
 * 合并本地与云端数据：同一 id 取更新时间较新的一项，云端没有的本地项追加在后
 */
internal fun <T> mergeData(local: List<T>, cloud: List<T>, getId: (T) -> String): List<T> {
    // associateBy keeps the last element for a repeated id, so if local holds two items with one
    // id, only the later one is compared against the cloud copy.
    val localMap = local.associateBy { getId(it) }
    val cloudMap = cloud.associateBy { getId(it) }

    val mergedList = mutableListOf<T>()
    // Records each cloud id so the second pass appends only items that exist locally and nowhere
    // in the cloud list.
    val processedIds = mutableSetOf<String>()

    // Cloud order decides the front of the result, and each cloud element gives exactly one entry,
    // so a repeated id inside cloud appears once per occurrence.
    cloud.forEach { cloudItem ->
        val id = getId(cloudItem)
        processedIds.add(id)

        val localItem = localMap[id]
        if (localItem != null) {
            val localUpdate = getUpdatedAt(localItem)
            val cloudUpdate = getUpdatedAt(cloudItem)
            // Ties go to the cloud: with local and cloud both at 1000 the cloud item is kept, and
            // the local one wins only when strictly newer, such as local 1200 against cloud 1000.
            // Types getUpdatedAt does not know both read 0, so the cloud copy always wins for
            // them.
            mergedList.add(if (cloudUpdate >= localUpdate) cloudItem else localItem)
        } else {
            mergedList.add(cloudItem)
        }
    }

    // Local-only items follow all cloud items in their local order; local [A, B] with cloud [B, C]
    // gives [newer B, C, A].
    local.forEach { localItem ->
        if (!processedIds.contains(getId(localItem))) {
            mergedList.add(localItem)
        }
    }

    return mergedList
}

/**
 * An Order without updatedAt falls back to createdAt, and any other type reads 0, which makes
 * mergeData keep the cloud copy.
 */
internal fun <T> getUpdatedAt(item: T): Long {
    return when (item) {
        is Product -> item.updatedAt
        is Customer -> item.updatedAt
        is Order -> item.updatedAt ?: item.createdAt
        else -> 0L
    }
}

/**
 * 安全获取字符串字段，兼容普通字符串和包装格式
 * 可能返回: "value" 或 {"isString": true, "content": "value"}
 */
internal fun parseStringField(json: JSONObject, fieldName: String, defaultValue: String = ""): String {
    // Any exception while reading or converting the field yields defaultValue instead of reaching
    // the caller.
    return try {
        when (val value = json.opt(fieldName)) {
            // opt returns null for a missing key, so an absent field gives defaultValue.
            null -> defaultValue
            is String -> value
            is JSONObject -> {
                // 包装对象
                if (value.optBoolean("isString", false)) {
                    // A wrapper marked isString returns its content, and a wrapper lacking content
                    // returns defaultValue; any other object comes back as its JSON text rather
                    // than the default.
                    value.optString("content", defaultValue)
                } else {
                    value.toString()
                }
            }
            else -> value.toString()
        }
    } catch (e: Exception) {
        defaultValue
    }
}

/**
 * 安全获取Double字段，处理数字、字符串和包装格式
 */
internal fun parseDoubleField(json: JSONObject, fieldName: String, defaultValue: Double = 0.0): Double {
    return try {
        // Numbers convert directly, and numeric text such as "12.5" parses to 12.5. Non-numeric
        // text, booleans or arrays give defaultValue.
        when (val value = json.opt(fieldName)) {
            null -> defaultValue
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: defaultValue
            is JSONObject -> {
                // 包装对象中的 content 字段
                if (value.has("content")) {
                    // The wrapper's content is read as text, so {"content": "3"} gives 3.0 and
                    // {"content": "abc"} gives defaultValue.
                    value.optString("content", "0").toDoubleOrNull() ?: defaultValue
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
 * getJSONObject throws when an element is not an object and nothing here catches it, so the
 * exception reaches the caller; parseDeliveryBatches then drops the whole batch.
 */
internal fun parseOrderItems(array: JSONArray): List<OrderItem> {
    val items = mutableListOf<OrderItem>()
    for (i in 0 until array.length()) {
        val obj = array.getJSONObject(i)
        // Price and quantity are read first because subTotal defaults to their product: price 2.5
        // and quantity 4 with no subTotal give 10.0, and a missing price makes that default 0.0.
        val price = parseDoubleField(obj, "price")
        val quantity = parseDoubleField(obj, "quantity")
        // Blank specification, manufacturer and applicationScope become null, and sourceRowNumber
        // is null when the key is absent or JSON null, so optional fields stay unset rather than
        // empty.
        items.add(
            OrderItem(
                id = parseStringField(obj, "", UUID.randomUUID().toString()),
                productId = parseStringField(obj, "productId"),
                productName = parseStringField(obj, "productName"),
                price = price,
                quantity = quantity,
                unit = parseStringField(obj, "unit"),
                subTotal = parseDoubleField(obj, "subTotal", price * quantity),
                isTemporaryNonStock = obj.optBoolean("isTemporaryNonStock", false),
                specification = parseStringField(obj, "specification").takeIf { it.isNotBlank() },
                manufacturer = parseStringField(obj, "manufacturer").takeIf { it.isNotBlank() },
                applicationScope = parseStringField(obj, "applicationScope").takeIf { it.isNotBlank() },
                sourceRowNumber = if (obj.has("sourceRowNumber") && !obj.isNull("sourceRowNumber")) obj.optInt("sourceRowNumber") else null
            )
        )
    }
    return items
}

/**
 * 解析订单日期字符串，支持ISO 8601格式、传统格式等
 */
internal fun parseOrderDate(dateStr: String?): Long {
    // Null or blank input returns the current time instead of failing, so callers always get a
    // timestamp.
    if (dateStr.isNullOrBlank()) return System.currentTimeMillis()

    // 1. 尝试ISO 8601格式
    try {
        // Instant.parse accepts only ISO-8601 instant text carrying a zone; text without one
        // throws here and falls through to the patterns below.
        val instant = java.time.Instant.parse(dateStr)
        return instant.toEpochMilli()
    } catch (_: Exception) {}

        // 2. 尝试常见日期格式
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "",
        "yyyy/M/d"
    )

    // The first pattern that parses wins. SimpleDateFormat.parse reads only a leading part of the
    // text, so the longer pattern must come first: trying "yyyy-MM-dd" first would accept text
    // with a time and silently drop the time. Text is read in the device's default time zone and
    // locale.
    for (pattern in patterns) {
        // runCatching treats a failed parse, a null result or a rejected pattern alike and moves
        // on to the next pattern.
        runCatching {
            val sdf = java.text.SimpleDateFormat(pattern)
            sdf.parse(dateStr)?.time
        }.getOrNull()?.let { return it }
    }

    // 3. 如果都解析失败，返回当前时间
    return System.currentTimeMillis()
}

/**
 * 解析配送批次列表
 */
internal fun parseDeliveryBatches(array: JSONArray?): List<DeliveryBatch> {
    // A null array gives an empty list, so callers can pass optJSONArray results straight in.
    if (array == null) return emptyList()
    val batches = mutableListOf<DeliveryBatch>()
    for (i in 0 until array.length()) {
        // Each batch is parsed inside its own try, so a failure is logged and only that batch is
        // skipped.
        try {
            val obj = array.getJSONObject(i)
            val itemsArray = obj.optJSONArray("items") ?: JSONArray()
            val items = parseOrderItems(itemsArray)
            val proofsArray = obj.optJSONArray("deliveryProofs") ?: JSONArray()
            val proofs = parseDeliveryProofs(proofsArray)
            // "status" is preferred over "deliveryStatus", and if both are missing "PENDING" is
            // used.
            val statusStr = obj.optString("status", null) ?: obj.optString("deliveryStatus", "PENDING")
            // valueOf is exact and case-sensitive, so an unknown name logs a warning and becomes
            // PENDING instead of dropping the batch.
            val deliveryStatus = try {
                DeliveryStatus.valueOf(statusStr)
            } catch (e: Exception) {
                Log.w(TAG, "Unknown delivery status: $statusStr, fallback to PENDING")
                DeliveryStatus.PENDING
            }
            val batchId = obj.getString("")
            Log.d(TAG, "$batchId: proofsArray\u95c0\u57ae\u5bb3=${proofsArray.length()}${proofs.size}")
            // Logs only the first proof, with its URL cut to 50 characters to keep log lines
            // short.
            if (proofs.isNotEmpty()) {
                Log.d(TAG, "${proofs.firstOrNull()?.id}, photoUrl=${proofs.firstOrNull()?.photoUrl?.take(50)}")
            }
            // Malformed deliveryTime or actualDeliveryTime becomes null through runCatching rather
            // than failing the batch. The signature and warehouse text fields treat blank values
            // and the literal text "null" as absent, and a signatureSignedAt of 0 or less becomes
            // null. batchNumber defaults to 1.
            batches.add(DeliveryBatch(
                id = batchId,
                batchNumber = obj.optInt("batchNumber", 1),
                orderId = obj.optString("orderId", ""),
                items = items,
                deliveryStatus = deliveryStatus,
                deliveryPerson = obj.optString("deliveryPerson", null),
                deliveryTime = obj.optString("deliveryTime", null)?.let { runCatching { Instant.parse(it) }.getOrNull() },
                actualDeliveryTime = obj.optString("actualDeliveryTime", null)?.let { runCatching { Instant.parse(it) }.getOrNull() },
                deliveryProofs = proofs,
                remarks = obj.optString("remarks", ""),
                deliveryRemarks = obj.optString("deliveryRemarks", ""),
                taskId = obj.optString("taskId", null),
                signatureImageUrl = obj.optString("signatureImageUrl", "").takeIf { !it.isNullOrBlank() && it != "null" },
                signatureSignedAt = obj.optLong("signatureSignedAt", 0L).takeIf { it > 0L },
                signatureSignerName = obj.optString("signatureSignerName", "").takeIf { !it.isNullOrBlank() && it != "null" },
                signaturePhoneSuffix = obj.optString("signaturePhoneSuffix", "").takeIf { !it.isNullOrBlank() && it != "null" },
                signatureSource = obj.optString("signatureSource", "").takeIf { !it.isNullOrBlank() && it != "null" },
                warehouseId = obj.optString("warehouseId", "").takeIf { !it.isNullOrBlank() && it != "null" },
                warehouseName = obj.optString("warehouseName", "").takeIf { !it.isNullOrBlank() && it != "null" },
                vehicleNumber = obj.optString("vehicleNumber", "")
            ))
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }
    return batches
}

/**
 * 解析配送凭证列表
 */
internal fun parseDeliveryProofs(array: JSONArray?): List<DeliveryProof> {
    if (array == null) return emptyList()
    val proofs = mutableListOf<DeliveryProof>()
    for (i in 0 until array.length()) {
        try {
            val obj = array.getJSONObject(i)
            // uploadTime defaults to the current time when absent, so a proof without a timestamp
            // looks freshly uploaded.
            proofs.add(DeliveryProof(
                id = obj.getString(""),
                batchId = obj.optString("batchId", ""),
                photoUrl = obj.optString("photoUrl", ""),
                uploadTime = obj.optLong("uploadTime", System.currentTimeMillis()),
                location = obj.optString("location", ""),
                note = obj.optString("note", null),
                type = obj.optString("type", null)
            ))
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }
    return proofs
}

/**
 * 解析纸质凭证列表
 */
internal fun parsePaperReceipts(array: JSONArray?): List<PaperReceipt> {
    if (array == null) return emptyList()
    val receipts = mutableListOf<PaperReceipt>()
    for (i in 0 until array.length()) {
        try {
            val obj = array.getJSONObject(i)
            // uploadDate defaults to now and the text fields default to empty strings.
            receipts.add(PaperReceipt(
                id = obj.getString(""),
                photoUri = obj.optString("photoUri", ""),
                uploadDate = obj.optLong("uploadDate", System.currentTimeMillis()),
                description = obj.optString("description", ""),
                orderId = obj.optString("orderId", "")
            ))
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }
    return receipts
}

/**
 * 解析退货记录列表
 */
internal fun parseReturnRecords(array: JSONArray?): List<ReturnRecord> {
    if (array == null) return emptyList()
    val records = mutableListOf<ReturnRecord>()
    for (i in 0 until array.length()) {
        try {
            val obj = array.getJSONObject(i)
            // Missing items or proofs arrays count as empty. A non-object inner element throws and
            // drops the whole record, not just that item.
            val itemsArray = obj.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<ReturnItem>()
            for (j in 0 until itemsArray.length()) {
                val itemObj = itemsArray.getJSONObject(j)
                items.add(ReturnItem(
                    orderItemId = itemObj.optString("orderItemId", ""),
                    productName = itemObj.optString("productName", ""),
                    quantity = itemObj.optDouble("quantity", 0.0),
                    unit = itemObj.optString("unit", "")
                ))
            }
            val proofsArray = obj.optJSONArray("proofs") ?: JSONArray()
            val proofs = mutableListOf<ReturnProof>()
            for (j in 0 until proofsArray.length()) {
                val proofObj = proofsArray.getJSONObject(j)
                // A proof without uploadTime gets the current time, and a missing note becomes an
                // empty string.
                proofs.add(ReturnProof(
                    id = proofObj.optString("", ""),
                    photoUrl = proofObj.optString("photoUrl", ""),
                    uploadTime = proofObj.optLong("uploadTime", System.currentTimeMillis()),
                    note = proofObj.optString("note", "")
                ))
            }
            // createdAt defaults to the parse time when the record lacks one.
            records.add(ReturnRecord(
                id = obj.getString(""),
                orderId = obj.optString("orderId", ""),
                items = items,
                createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                remark = obj.optString("remark", ""),
                proofs = proofs
            ))
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }
    return records
}

/**
 * 解析补货记录列表
 */
internal fun parseRestockRecords(array: JSONArray?): List<RestockRecord> {
    if (array == null) return emptyList()
    val records = mutableListOf<RestockRecord>()
    for (i in 0 until array.length()) {
        try {
            val obj = array.getJSONObject(i)
            val itemsArray = obj.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<RestockItem>()
            // As with return items, a bad inner element discards the whole restock record; price
            // defaults to 0.0.
            for (j in 0 until itemsArray.length()) {
                val itemObj = itemsArray.getJSONObject(j)
                items.add(RestockItem(
                    orderItemId = itemObj.optString("orderItemId", ""),
                    productName = itemObj.optString("productName", ""),
                    quantity = itemObj.optDouble("quantity", 0.0),
                    unit = itemObj.optString("unit", ""),
                    price = itemObj.optDouble("price", 0.0)
                ))
            }
            records.add(RestockRecord(
                id = obj.getString(""),
                orderId = obj.optString("orderId", ""),
                items = items,
                createdAt = obj.optLong("createdAt", System.currentTimeMillis())
            ))
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }
    return records
}

internal fun parsePaymentRecords(array: JSONArray?): List<OrderPaymentRecord> {
    if (array == null) return emptyList()
    val records = mutableListOf<OrderPaymentRecord>()
    for (i in 0 until array.length()) {
        // runCatching catches any Throwable, so a failed element is logged and skipped like the
        // try blocks above.
        runCatching {
            val obj = array.getJSONObject(i)
            // Missing or unknown type and paymentMethod names fall back to RECEIPT and CASH.
            // updatedAt falls back to createdAt, then to now. proofUrl and operatorId treat blank
            // and the literal "null" as absent.
            records.add(
                OrderPaymentRecord(
                    id = obj.getString(""),
                    orderId = obj.optString("orderId", ""),
                    type = runCatching { OrderPaymentType.valueOf(obj.optString("type", OrderPaymentType.RECEIPT.name)) }.getOrDefault(OrderPaymentType.RECEIPT),
                    amount = obj.optDouble("amount", 0.0),
                    paymentMethod = runCatching { PaymentMethod.valueOf(obj.optString("paymentMethod", PaymentMethod.CASH.name)) }.getOrDefault(PaymentMethod.CASH),
                    occurredAt = obj.optLong("occurredAt", System.currentTimeMillis()),
                    note = obj.optString("note", ""),
                    proofUrl = obj.optString("proofUrl", "").takeIf { it.isNotBlank() && it != "null" },
                    operatorId = obj.optString("operatorId", "").takeIf { it.isNotBlank() && it != "null" },
                    operatorName = obj.optString("operatorName", ""),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", obj.optLong("createdAt", System.currentTimeMillis())),
                    isDeleted = obj.optBoolean("isDeleted", false)
                )
            )
        }.onFailure {
            Log.e(TAG, "${it.message}")
        }
    }
    return records
}

/**
 * 转换配送批次列表为JSON数组
 */
internal fun List<DeliveryBatch>.toDeliveryBatchJsonArray(): JSONArray {
    // Produces one object per batch, with nested items and proofs, in the shape
    // parseDeliveryBatches reads back.
    val array = JSONArray()
    forEach { batch ->
        val obj = JSONObject()
        obj.put("", batch.id)
        obj.put("batchNumber", batch.batchNumber)
        obj.put("orderId", batch.orderId)
        // Written under "status", which the parser checks before "deliveryStatus", so the status
        // survives a round trip.
        obj.put("status", batch.deliveryStatus.name)
        // A null deliveryPerson is written as an empty string, so it reads back as "" rather than
        // null.
        obj.put("deliveryPerson", batch.deliveryPerson ?: "")
        obj.put("remarks", batch.remarks)
        obj.put("deliveryRemarks", batch.deliveryRemarks)
        // Instant.toString gives ISO-8601 text that Instant.parse in the parser reads back.
        // Nullable fields are written only when set, so missing ones take the parser's defaults.
        batch.deliveryTime?.let { obj.put("deliveryTime", it.toString()) }
        batch.actualDeliveryTime?.let { obj.put("actualDeliveryTime", it.toString()) }
        batch.taskId?.let { obj.put("taskId", it) }
        batch.signatureImageUrl?.let { obj.put("signatureImageUrl", it) }
        batch.signatureSignedAt?.let { obj.put("signatureSignedAt", it) }
        batch.signatureSignerName?.let { obj.put("signatureSignerName", it) }
        batch.signaturePhoneSuffix?.let { obj.put("signaturePhoneSuffix", it) }
        batch.signatureSource?.let { obj.put("signatureSource", it) }
        batch.warehouseId?.let { obj.put("warehouseId", it) }
        batch.warehouseName?.let { obj.put("warehouseName", it) }
        // A blank vehicleNumber is omitted, and the parser then reads it as an empty string.
        batch.vehicleNumber?.takeIf { it.isNotBlank() }?.let { obj.put("vehicleNumber", it) }
        
        // 订单项
        val itemsArray = JSONArray()
        // Items use the same keys as toOrderItemJsonArray, so parseOrderItems can read either
        // form.
        batch.items.forEach { item ->
            val itemObj = JSONObject()
            itemObj.put("", item.id)
            itemObj.put("productId", item.productId)
            itemObj.put("productName", item.productName)
            itemObj.put("price", item.price)
            itemObj.put("quantity", item.quantity)
            itemObj.put("unit", item.unit)
            itemObj.put("subTotal", item.subTotal)
            itemObj.put("isTemporaryNonStock", item.isTemporaryNonStock)
            item.specification?.let { itemObj.put("specification", it) }
            item.manufacturer?.let { itemObj.put("manufacturer", it) }
            item.applicationScope?.let { itemObj.put("applicationScope", it) }
            item.sourceRowNumber?.let { itemObj.put("sourceRowNumber", it) }
            itemsArray.put(itemObj)
        }
        obj.put("items", itemsArray)
        
        // 配送凭证
        val proofsArray = JSONArray()
        // note and type are written only when set, matching the parser's null defaults for them.
        batch.deliveryProofs.forEach { proof ->
            val proofObj = JSONObject()
            proofObj.put("", proof.id)
            proofObj.put("batchId", proof.batchId)
            proofObj.put("photoUrl", proof.photoUrl)
            proofObj.put("uploadTime", proof.uploadTime)
            proofObj.put("location", proof.location)
            proof.note?.let { proofObj.put("note", it) }
            proof.type?.let { proofObj.put("type", it) }
            proofsArray.put(proofObj)
        }
        obj.put("deliveryProofs", proofsArray)
        
        array.put(obj)
    }
    return array
}

/**
 * 转换纸质凭证列表为JSON数组
 */
internal fun List<PaperReceipt>.toPaperReceiptJsonArray(): JSONArray {
    val array = JSONArray()
    forEach { receipt ->
        val obj = JSONObject()
        // Writes the keys parsePaperReceipts reads, with uploadDate as epoch milliseconds.
        obj.put("", receipt.id)
        obj.put("photoUri", receipt.photoUri)
        obj.put("uploadDate", receipt.uploadDate)
        obj.put("description", receipt.description)
        obj.put("orderId", receipt.orderId)
        array.put(obj)
    }
    return array
}

/**
 * 转换退货记录列表为JSON数组
 */
internal fun List<ReturnRecord>.toReturnRecordJsonArray(): JSONArray {
    val array = JSONArray()
    forEach { record ->
        val obj = JSONObject()
        obj.put("", record.id)
        obj.put("orderId", record.orderId)
        obj.put("createdAt", record.createdAt)
        obj.put("remark", record.remark)
        
        // 退货项
        val itemsArray = JSONArray()
        // Return items are flat objects; quantity stays a Double, so fractional amounts
        // round-trip.
        record.items.forEach { item ->
            val itemObj = JSONObject()
            itemObj.put("orderItemId", item.orderItemId)
            itemObj.put("productName", item.productName)
            itemObj.put("quantity", item.quantity)
            itemObj.put("unit", item.unit)
            itemsArray.put(itemObj)
        }
        obj.put("items", itemsArray)
        
        // 退货凭证
        val proofsArray = JSONArray()
        // Unlike delivery proofs, note is always written here, because ReturnProof reads it back
        // as a string with an empty default.
        record.proofs.forEach { proof ->
            val proofObj = JSONObject()
            proofObj.put("", proof.id)
            proofObj.put("photoUrl", proof.photoUrl)
            proofObj.put("uploadTime", proof.uploadTime)
            proofObj.put("note", proof.note)
            proofsArray.put(proofObj)
        }
        obj.put("proofs", proofsArray)
        
        array.put(obj)
    }
    return array
}

/**
 * 转换补货记录列表为JSON数组
 */
internal fun List<RestockRecord>.toRestockRecordJsonArray(): JSONArray {
    val array = JSONArray()
    forEach { record ->
        val obj = JSONObject()
        obj.put("", record.id)
        obj.put("orderId", record.orderId)
        obj.put("createdAt", record.createdAt)
        
        val itemsArray = JSONArray()
        // Each item carries its own price, which parseRestockRecords reads back, defaulting to
        // 0.0.
        record.items.forEach { item ->
            val itemObj = JSONObject()
            itemObj.put("orderItemId", item.orderItemId)
            itemObj.put("productName", item.productName)
            itemObj.put("quantity", item.quantity)
            itemObj.put("unit", item.unit)
            itemObj.put("price", item.price)
            itemsArray.put(itemObj)
        }
        obj.put("items", itemsArray)
        
        array.put(obj)
    }
    return array
}

internal fun List<OrderPaymentRecord>.toPaymentRecordJsonArray(): JSONArray {
    val array = JSONArray()
    forEach { record ->
        val obj = JSONObject()
        obj.put("", record.id)
        obj.put("orderId", record.orderId)
        // Enum names are written so valueOf in parsePaymentRecords can restore them.
        obj.put("type", record.type.name)
        obj.put("amount", record.amount)
        obj.put("paymentMethod", record.paymentMethod.name)
        obj.put("occurredAt", record.occurredAt)
        obj.put("note", record.note)
        // org.json removes the key when put is given null, so a null proofUrl or operatorId is
        // absent from the output and reads back as null.
        obj.put("proofUrl", record.proofUrl)
        obj.put("operatorId", record.operatorId)
        obj.put("operatorName", record.operatorName)
        obj.put("createdAt", record.createdAt)
        // updatedAt is written explicitly, so the parser's fallback to createdAt applies only to
        // records from elsewhere.
        obj.put("updatedAt", record.updatedAt)
        obj.put("isDeleted", record.isDeleted)
        array.put(obj)
    }
    return array
}

/**
 * 转换订单项列表为JSON数组
 */
internal fun List<OrderItem>.toOrderItemJsonArray(): JSONArray {
    // Keys match parseOrderItems, so a list written here reads back with the same values; optional
    // fields are written only when set.
    val array = JSONArray()
    forEach { item ->
        val obj = JSONObject()
        obj.put("", item.id)
        obj.put("productId", item.productId)
        obj.put("productName", item.productName)
        obj.put("price", item.price)
        obj.put("quantity", item.quantity)
        obj.put("unit", item.unit)
        obj.put("subTotal", item.subTotal)
        obj.put("isTemporaryNonStock", item.isTemporaryNonStock)
        item.specification?.let { obj.put("specification", it) }
        item.manufacturer?.let { obj.put("manufacturer", it) }
        item.applicationScope?.let { obj.put("applicationScope", it) }
        item.sourceRowNumber?.let { obj.put("sourceRowNumber", it) }
        array.put(obj)
    }
    return array
}

/**
 * Returns null for a missing key or JSON null, so callers can tell an absent value from 0.0; a
 * present value that cannot be read as a number comes back as NaN from optDouble.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key) else null
