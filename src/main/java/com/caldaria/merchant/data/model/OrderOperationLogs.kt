/*
 * Converts operation logs to and from org.json arrays. Parsing tolerates missing fields and skips
 * bad entries, serialization writes every field back, and the string entry point turns null, blank
 * or malformed text into an empty list.
 */
@file:JvmName("OrderOperationLogKt")

package com.caldaria.merchant.data.model

fun parseOrderOperationLogs(array: org.json.JSONArray?): List<OrderOperationLog> {
    if (array == null) return emptyList()
    // The capacity is only a size hint, so skipped entries leave the list shorter.
    return buildList(array.length()) {
        for (i in 0 until array.length()) {
            // Entries that fail to parse are skipped
            runCatching {
                // A non-object element or a missing id throws here, so id is the only required
                // field; occurredAt falls back to the time of parsing.
                val o = array.getJSONObject(i)
                // optString returns the text "null" for a JSON null, so that text and blank values
                // both become null for the two nullable fields.
                add(
                    OrderOperationLog(
                        id = o.getString("id"),
                        type = o.optString("type", OrderOperationLog.EDIT),
                        summary = o.optString("summary", ""),
                        operatorId = o.optString("operatorId", "").takeIf { it.isNotBlank() && it != "null" },
                        operatorName = o.optString("operatorName", ""),
                        operatorRole = o.optString("operatorRole", "").takeIf { it.isNotBlank() && it != "null" },
                        occurredAt = o.optLong("occurredAt", System.currentTimeMillis())
                    )
                )
            }
        }
    }
}

fun List<OrderOperationLog>.toOrderOperationLogJsonArray(): org.json.JSONArray {
    val array = org.json.JSONArray()
    for (entry in this) {
        val o = org.json.JSONObject()
        o.put("id", entry.id)
        o.put("type", entry.type)
        o.put("summary", entry.summary)
        // org.json's put removes the key when the value is null, so absent IDs are left out and
        // read back as null by the parser.
        o.put("operatorId", entry.operatorId)
        o.put("operatorName", entry.operatorName)
        o.put("operatorRole", entry.operatorRole)
        o.put("occurredAt", entry.occurredAt)
        array.put(o)
    }
    return array
}

fun parseOrderOperationLogsJson(raw: String?): List<OrderOperationLog> {
    val text = raw?.takeIf { it.isNotBlank() } ?: "[]"
    // Text that is not a valid JSON array throws in the constructor and yields an empty list.
    return runCatching { parseOrderOperationLogs(org.json.JSONArray(text)) }.getOrDefault(emptyList())
}
