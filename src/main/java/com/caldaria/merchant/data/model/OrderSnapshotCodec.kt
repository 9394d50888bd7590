/*
 * Freezes an Order as JSON without its snapshots and seals it with a SHA-256 hex checksum; restore
 * parses that JSON back and isValid recomputes the hash. One Gson instance with an Instant adapter
 * serves both directions, so timestamps travel as epoch milliseconds.
 */
package com.caldaria.merchant.data.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.security.MessageDigest
import java.time.Instant

/**
 * 订单快照：冻结不含历史快照的订单 JSON，并以 SHA-256 校验其完整性。
 */
object OrderSnapshotCodec {

    private val gson: Gson = GsonBuilder().registerTypeAdapter(Instant::class.java, InstantAdapter).create()

    private object InstantAdapter : JsonSerializer<Instant>, JsonDeserializer<Instant> {
        override fun serialize(src: Instant?, typeOfSrc: Type?, context: JsonSerializationContext?) =
            JsonPrimitive(src?.toEpochMilli())

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Instant? {
            if (json == null || json.isJsonNull) return null
            // Reads a numeric millisecond value, so any sub-millisecond part of the original
            // Instant is lost in the round trip.
            return Instant.ofEpochMilli(json.asLong)
        }
    }

    fun create(order: Order, reason: String, operatorName: String): OrderSnapshot {
        // Emptying snapshots keeps each frozen copy from nesting earlier ones.
        val frozenJson = gson.toJson(order.copy(snapshots = emptyList()))
        // Existing versions 1 and 3 give 4, and no snapshots give 1.
        val nextVersion = (order.snapshots.maxOfOrNull { it.version } ?: 0) + 1
        // A blank reason falls back to the fixed default label.
        return OrderSnapshot(
            version = nextVersion,
            reason = reason.trim().ifBlank { "手动存档" },
            operatorName = operatorName.trim(),
            frozenOrderJson = frozenJson,
            checksum = sha256(frozenJson)
        )
    }

    fun restore(json: String): Order {
        val restored = gson.fromJson(json, Order::class.java)
        // Any snapshots in the JSON are discarded, and payments pass through
        // withNormalizedPayments.
        return restored.copy(snapshots = emptyList()).withNormalizedPayments()
    }

    fun isValid(snapshot: OrderSnapshot): Boolean = sha256(snapshot.frozenOrderJson) == snapshot.checksum

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each byte becomes two lowercase hex digits, giving a 64-character checksum.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
