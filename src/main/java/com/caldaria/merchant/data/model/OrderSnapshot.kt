/*
 * Models frozen copies of an order as versioned snapshots and moves them between memory and JSON.
 * mergeOrderSnapshots combines local and cloud lists, toOrderSnapshotJsonArray writes snapshots in
 * version order, and parseOrderSnapshots reads such an array back while dropping malformed
 * entries. restoreOrder passes the stored JSON to OrderSnapshotCodec.
 */
package com.caldaria.merchant.data.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class OrderSnapshot(
    val id: String = UUID.randomUUID().toString(),
    val version: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val reason: String,
    val operatorName: String = "",
    val frozenOrderJson: String,
    val checksum: String
) {
    /** 从冻结的订单 JSON 还原订单 */
    fun restoreOrder(): Order = OrderSnapshotCodec.restore(frozenOrderJson)
}

/**
 * 合并本地与云端快照：同 ID 只保留创建时间最新的一份，结果按创建时间倒序排列。
 */
fun mergeOrderSnapshots(local: List<OrderSnapshot>, cloud: List<OrderSnapshot>): List<OrderSnapshot> {
    return (local + cloud)
        .groupBy { it.id }
        .values
        .mapNotNull { variants -> variants.maxByOrNull { it.createdAt } }
        .sortedByDescending { it.createdAt }
}

fun List<OrderSnapshot>.toOrderSnapshotJsonArray(): JSONArray = JSONArray().apply {
    // The output is written oldest version first, which is the opposite of the newest-first order
    // that merging produces.
    sortedBy { it.version }.forEach { snapshot ->
        put(JSONObject().apply {
            put("id", snapshot.id)
            put("version", snapshot.version)
            put("createdAt", snapshot.createdAt)
            put("reason", snapshot.reason)
            put("operatorName", snapshot.operatorName)
            put("frozenOrderJson", snapshot.frozenOrderJson)
            put("checksum", snapshot.checksum)
        })
    }
}

fun parseOrderSnapshots(array: JSONArray?): List<OrderSnapshot> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        runCatching {
            val item = array.getJSONObject(index)
            OrderSnapshot(
                id = item.getString("id"),
                version = item.optInt("version", index + 1),
                createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                reason = item.optString("reason", "手动存档"),
                operatorName = item.optString("operatorName", ""),
                frozenOrderJson = item.getString("frozenOrderJson"),
                checksum = item.getString("checksum")
            )
        }.getOrNull()
    }
}
