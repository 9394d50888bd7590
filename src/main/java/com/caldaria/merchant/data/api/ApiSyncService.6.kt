package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Note
import org.json.JSONArray
import org.json.JSONObject

object ApiSyncService {
    private const val TAG = "ApiSyncService"

    // ==================== 解析函数 ====================

    /**
     * 解析客户 JSON 数组
     */
    internal fun parseCustomers(arr: JSONArray): List<Customer> {
        // A missing or malformed tags array is not fatal in itself, but any exception inside this
        // block drops the whole customer.
        val list = mutableListOf<Customer>()
        for (i in 0 until arr.length()) {
            // If a required key (id, name or phone) is missing, or the element is not an object,
            // only that customer is skipped and logged. The result can therefore be shorter than
            // the input.
            try {
                val obj = arr.getJSONObject(i)
                val tagsArr = obj.optJSONArray("tags")
                val tags = mutableListOf<String>()
                if (tagsArr != null) {
                    for (j in 0 until tagsArr.length()) tags.add(tagsArr.getString(j))
                }
                // On Android, optString returns the text "null" for a JSON null value, so the
                // fields below check for that text as well as blank. idCardNumber differs: it maps
                // "null" to an empty string rather than to null.
                list.add(
                    Customer(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        phone = obj.getString("phone"),
                        address = obj.optString("address", ""),
                        customerType = obj.optString("type", "零售户"),
                        notes = obj.optString("notes", ""),
                        hasDebt = obj.optBoolean("hasDebt", false),
                        avatarUrl = obj.optString("avatarUrl").let { if (it.isBlank() || it == "null") null else it },
                        tags = tags,
                        shopId = obj.optString("shopId").let { if (it.isBlank() || it == "null") null else it },
                        userId = obj.optString("userId").let { if (it.isBlank() || it == "null") null else it },
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                        isDeleted = obj.optBoolean("isDeleted", false),
                        idCardNumber = obj.optString("idCardNumber", "").let { if (it == "null") null else it } ?: ""
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "解析客户失败: ${e.message}")
            }
        }
        return list
    }

    /**
     * 解析记事本 JSON 数组
     */
    internal fun parseNotes(arr: JSONArray): List<Note> {
        val list = mutableListOf<Note>()
        for (i in 0 until arr.length()) {
            try {
                // A missing id skips the note. Missing createdAt and updatedAt are stamped with
                // the time of parsing.
                val obj = arr.getJSONObject(i)
                list.add(
                    Note(
                        id = obj.getString("id"),
                        title = obj.optString("title", ""),
                        content = obj.optString("content", ""),
                        isPinned = obj.optBoolean("isPinned", false),
                        shopId = obj.optString("shopId").let { if (it.isBlank() || it == "null") null else it },
                        userId = obj.optString("userId").let { if (it.isBlank() || it == "null") null else it },
                        createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                        isDeleted = obj.optBoolean("isDeleted", false)
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "解析记事本失败: ${e.message}")
            }
        }
        return list
    }

    /**
     * 解析农技服务 JSON 数组；任一条目（含其记录）解析失败时跳过该条目
     */
    internal fun parseAgriServiceCases(arr: JSONArray): List<AgriServiceCase> {
        // A failing case is logged with its stack trace and left out. The surviving cases keep
        // their input order.
        return (0 until arr.length()).mapNotNull { index ->
            runCatching {
                val obj = arr.getJSONObject(index)
                // A case without a "records" array gets an empty record list instead of failing.
                val recordsArr = obj.optJSONArray("records") ?: JSONArray()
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
                    status = obj.optString("status", "处理中"),
                    workflowStatus = obj.optString("workflowStatus"),
                    effectStatus = obj.optString("effectStatus"),
                    completenessStatus = obj.optString("completenessStatus"),
                    assigneeName = obj.optString("assigneeName"),
                    nextFollowUpAt = obj.optLong("nextFollowUpAt").takeIf {
                        // optLong yields 0 for an absent or JSON-null key, so an absent, null,
                        // zero or negative value all become null here, meaning "no follow-up
                        // scheduled".
                        !obj.isNull("nextFollowUpAt") && it > 0L
                    },
                    records = (0 until recordsArr.length()).map { recordIndex ->
                        val recordObj = recordsArr.getJSONObject(recordIndex)
                        // Records are parsed inside the case's runCatching, so one bad record (for
                        // example, one without an id) drops the whole case, not just that record.
                        // When photoTakenAt and updatedAt are missing they fall back to
                        // serviceTime, which is itself 0 when absent.
                        AgriServiceRecord(
                            id = recordObj.getString("id"),
                            serviceTime = recordObj.optLong("serviceTime"),
                            type = recordObj.optString("type", "跟进"),
                            description = recordObj.optString("description"),
                            solution = recordObj.optString("solution"),
                            feedback = recordObj.optString("feedback"),
                            result = recordObj.optString("result", "继续观察"),
                            imageUrls = recordObj.optJSONArray("imageUrls").asStringList(),
                            photos = recordObj.optJSONArray("photos").asAgriServicePhotos(),
                            photoAddress = recordObj.optString("photoAddress"),
                            photoTakenAt = recordObj.optLong("photoTakenAt", recordObj.optLong("serviceTime")),
                            productIds = recordObj.optJSONArray("productIds").asStringList(),
                            productNames = recordObj.optJSONArray("productNames").asStringList(),
                            nodeType = recordObj.optString("nodeType"),
                            operatorName = recordObj.optString("operatorName"),
                            severity = recordObj.optString("severity"),
                            affectedScope = recordObj.optString("affectedScope"),
                            diagnosis = recordObj.optString("diagnosis"),
                            diagnosisBasis = recordObj.optString("diagnosisBasis"),
                            recommendationItems = recordObj.optJSONArray("recommendationItems").asAgriProductUsages(),
                            actualUsageItems = recordObj.optJSONArray("actualUsageItems").asAgriProductUsages(),
                            updatedAt = recordObj.optLong("updatedAt", recordObj.optLong("serviceTime")),
                            isDeleted = recordObj.optBoolean("isDeleted")
                        )
                    },
                    shopId = obj.optString("shopId").let { if (it.isBlank() || it == "null") null else it },
                    userId = obj.optString("userId").let { if (it.isBlank() || it == "null") null else it },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted")
                )
            }.onFailure { e ->
                Log.e(TAG, "解析农技服务失败", e)
            }.getOrNull()
        }
    }

    /**
     * Blank entries are dropped, so the result can be shorter than the array. Positions in
     * productIds and productNames may then no longer match one-to-one.
     */
    private fun JSONArray?.asStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optString(index).takeIf { it.isNotBlank() }
        }
    }

    /**
     * Entries that are not objects are skipped without logging. A missing id is built from the
     * position and productId. For example, index 2 with productId "p9" gives "usage-2-p9", and
     * index 2 with no productId gives "usage-2-".
     */
    private fun JSONArray?.asAgriProductUsages(): List<com.caldaria.merchant.data.model.AgriServiceProductUsage> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            runCatching {
                // quantity and safetyIntervalDays are null only when the key is absent or JSON
                // null. Any other value goes through optDouble or optInt coercion.
                val obj = getJSONObject(index)
                com.caldaria.merchant.data.model.AgriServiceProductUsage(
                    id = obj.optString("id").ifBlank {
                        "usage-$index-${obj.optString("productId")}"
                    },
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
                    stockRecordId = obj.optString("stockRecordId").let { if (it.isBlank() || it == "null") null else it }
                )
            }.getOrNull()
        }
    }

}
