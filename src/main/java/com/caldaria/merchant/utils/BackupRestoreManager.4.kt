package com.caldaria.merchant.utils

import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import org.json.JSONArray
import org.json.JSONObject

// Turns backup JSON into agri service cases, their service records, product usages and photos,
// and turns product usages back into JSON.
class BackupRestoreManager {
    companion object {
        private const val TAG = "BackupRestoreManager"
    }

    /**
     * Each entry is parsed on its own, so one bad case does not stop the rest. A case is dropped
     * whole if it is not an object, lacks "id", or any of its records is not an object or lacks
     * "id", because records are mapped without skipping.
     */
    fun parseAgriServiceCases(array: JSONArray): List<AgriServiceCase> {
        return (0 until array.length()).mapNotNull { i ->
            try {
                val obj = array.getJSONObject(i)
                // A missing or non-array "records" gives a case with no records.
                val recordsArray = obj.optJSONArray("records") ?: JSONArray()
                // Missing createdAt or updatedAt fall back to the current time, so restored cases
                // without them look newly created.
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
                    nextFollowUpAt = if (obj.isNull("nextFollowUpAt")) {
                        null
                    } else {
                        // isNull covers both a missing key and a JSON null. A zero, negative or
                        // unparsable value also becomes null, since optLong yields 0 for text it
                        // cannot parse.
                        obj.optLong("nextFollowUpAt").takeIf { it > 0L }
                    },
                    records = (0 until recordsArray.length()).map { recordIndex ->
                        val record = recordsArray.getJSONObject(recordIndex)
                        // photoTakenAt and updatedAt fall back to serviceTime, which itself is 0
                        // when absent.
                        AgriServiceRecord(
                            id = record.getString("id"),
                            serviceTime = record.optLong("serviceTime"),
                            type = record.optString("type", "跟进"),
                            description = record.optString("description"),
                            solution = record.optString("solution"),
                            feedback = record.optString("feedback"),
                            result = record.optString("result", "继续观察"),
                            imageUrls = record.optJSONArray("imageUrls").jsonStringList(),
                            photos = record.optJSONArray("photos").jsonAgriServicePhotos(),
                            photoAddress = record.optString("photoAddress"),
                            photoTakenAt = record.optLong(
                                "photoTakenAt",
                                record.optLong("serviceTime")
                            ),
                            productIds = record.optJSONArray("productIds").jsonStringList(),
                            productNames = record.optJSONArray("productNames").jsonStringList(),
                            nodeType = record.optString("nodeType"),
                            operatorName = record.optString("operatorName"),
                            severity = record.optString("severity"),
                            affectedScope = record.optString("affectedScope"),
                            diagnosis = record.optString("diagnosis"),
                            diagnosisBasis = record.optString("diagnosisBasis"),
                            recommendationItems = record.optJSONArray(
                                "recommendationItems"
                            ).jsonAgriProductUsages(),
                            actualUsageItems = record.optJSONArray("actualUsageItems").jsonAgriProductUsages(),
                            updatedAt = record.optLong(
                                "updatedAt",
                                record.optLong("serviceTime")
                            ),
                            isDeleted = record.optBoolean("isDeleted")
                        )
                    },
                    shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" },
                    userId = obj.optString("userId").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                    isDeleted = obj.optBoolean("isDeleted")
                )
            } catch (e: Throwable) {
                Log.e(TAG, "恢复农技服务档案失败", e)
                // Returning null here removes the case from the result through mapNotNull.
                null
            }
        }
    }

    /**
     * A null array gives an empty list. Blank entries are dropped, so the result can be shorter
     * than the array.
     */
    private fun JSONArray?.jsonStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            optString(index).takeIf { it.isNotBlank() }
        }
    }

    /**
     * Writes usages in the shape that the JSONArray reader below reads back.
     */
    private fun List<AgriServiceProductUsage>.jsonAgriProductUsages(): JSONArray {
        return JSONArray().apply {
            this@jsonAgriProductUsages.forEach { usage ->
                put(
                    JSONObject().apply {
                        put("id", usage.id)
                        put("productId", usage.productId)
                        put("productName", usage.productName)
                        // JSONObject.NULL keeps the key present; a Kotlin null passed to put would
                        // remove it. Either way the reader restores null, because isNull is true
                        // for both.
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
     * Unlike whole cases, a bad usage entry is skipped without logging.
     */
    private fun JSONArray?.jsonAgriProductUsages(): List<AgriServiceProductUsage> {
        val usages = this ?: return emptyList()
        return (0 until usages.length()).mapNotNull { index ->
            try {
                val usage = usages.getJSONObject(index)
                // For example, the third entry with productId "p1" and no id gets "usage-2-p1".
                // With no productId either, it gets "usage-2-".
                AgriServiceProductUsage(
                    // Entries without an id get one built from their position and product
                    id = usage.optString("id").ifBlank {
                        "usage-$index-${usage.optString("productId")}"
                    },
                    productId = usage.optString("productId"),
                    productName = usage.optString("productName"),
                    quantity = if (usage.isNull("quantity")) {
                        null
                    } else {
                        // A non-numeric quantity becomes NaN here, not null.
                        usage.optDouble("quantity")
                    },
                    unit = usage.optString("unit"),
                    dosage = usage.optString("dosage"),
                    waterVolume = usage.optString("waterVolume"),
                    serviceArea = usage.optString("serviceArea"),
                    applicationMethod = usage.optString("applicationMethod"),
                    batchNumber = usage.optString("batchNumber"),
                    safetyIntervalDays = if (usage.isNull("safetyIntervalDays")) {
                        null
                    } else {
                        // A non-integer value is truncated, so 7.9 becomes 7. An unparsable value
                        // becomes 0.
                        usage.optInt("safetyIntervalDays")
                    },
                    notes = usage.optString("notes"),
                    stockRecordId = usage.optString("stockRecordId").takeIf(String::isNotBlank)
                        ?.takeUnless { it == "null" }
                )
            } catch (_: Throwable) {
                null
            }
        }
    }

    private fun JSONArray?.jsonAgriServicePhotos(): List<AgriServicePhoto> {
        val photos = this ?: return emptyList()
        return (0 until photos.length()).mapNotNull { index ->
            try {
                val photo = photos.getJSONObject(index)
                // getString makes "url" required; a photo without it is skipped. For example, the
                // first photo with no id and url "a.jpg" gets "legacy-0-a.jpg".
                AgriServicePhoto(
                    // Older backups may lack photo ids; derive one from position and url
                    id = photo.optString("id").ifBlank {
                        "legacy-$index-${photo.optString("url")}"
                    },
                    url = photo.getString("url"),
                    capturedAtDevice = photo.optLong("capturedAtDevice"),
                    receivedAtServer = if (photo.isNull("receivedAtServer")) {
                        null
                    } else {
                        // A zero or negative server time is treated as unknown.
                        photo.optLong("receivedAtServer").takeIf { it > 0L }
                    },
                    address = photo.optString("address"),
                    addressSource = photo.optString("addressSource", "SERVICE_ADDRESS"),
                    latitude = if (photo.isNull("latitude")) null else photo.optDouble("latitude"),
                    longitude = if (photo.isNull("longitude")) {
                        null
                    } else {
                        // As with latitude, a non-numeric value becomes NaN, not null.
                        photo.optDouble("longitude")
                    },
                    coordinateType = photo.optString("coordinateType"),
                    isDeleted = photo.optBoolean("isDeleted", false),
                    stage = photo.optString("stage", "UNSPECIFIED")
                )
            } catch (_: Throwable) {
                null
            }
        }
    }
}
