package com.caldaria.merchant.utils

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockRepository
import org.json.JSONArray
import org.json.JSONObject

object BackupRestoreManager {

    fun productsForCurrentScope(): List<Product> {
        // Scope is read once, so the whole filter uses one shop/user pair.
        val currentShopId = MerchantApplication.currentShopId
        val currentUserId = MerchantApplication.currentUserId
        return ProductRepository.allProductsUnfiltered.filter { p ->
            belongsToCurrentScope(p.shopId, p.userId, currentShopId, currentUserId)
        }
    }

    fun ordersForCurrentScope(): List<Order> {
        val currentShopId = MerchantApplication.currentShopId
        val currentUserId = MerchantApplication.currentUserId
        return OrderRepository.allOrdersUnfiltered.filter { o ->
            belongsToCurrentScope(o.shopId, o.userId, currentShopId, currentUserId)
        }
    }

    fun customersForCurrentScope(): List<Customer> {
        val currentShopId = MerchantApplication.currentShopId
        val currentUserId = MerchantApplication.currentUserId
        return CustomerRepository.allCustomersUnfiltered.filter { c ->
            belongsToCurrentScope(c.shopId, c.userId, currentShopId, currentUserId)
        }
    }

    fun purchaseBatchesForCurrentScope(): List<PurchaseBatch> {
        val currentShopId = MerchantApplication.currentShopId
        // Unlike products, orders and customers, batches ignore the user; with no current shop,
        // every batch is returned.
        return PurchaseBatchRepository.allBatchesUnfiltered.filter { b ->
            currentShopId.isNullOrBlank() || b.shopId == currentShopId
        }
    }

    private fun stockRecordsForCurrentScope(): List<StockRecord> {
        val currentShopId = MerchantApplication.currentShopId
        // Same rule as batches: with no current shop, every record is returned regardless of user.
        return StockRepository.allRecordsUnfiltered.filter { r ->
            currentShopId.isNullOrBlank() || r.shopId == currentShopId
        }
    }

    // A record is in scope if it belongs to the current shop, or has no shop and belongs to the current user.
    private fun belongsToCurrentScope(
        recordShopId: String?,
        recordUserId: String?,
        currentShopId: String?,
        currentUserId: String?
    ): Boolean {
        // With shop "S1" and user "U1" current, a record with shop "S1" is in, one with no shop
        // and user "U1" is in, and one with shop "S2" and user "U1" is out. With neither shop nor
        // user set, only records with no shop and no user match.
        return when {
            !currentShopId.isNullOrBlank() -> {
                recordShopId == currentShopId ||
                        (recordShopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && recordUserId == currentUserId)
            }
            !currentUserId.isNullOrBlank() -> {
                recordShopId.isNullOrBlank() && recordUserId == currentUserId
            }
            else -> recordShopId.isNullOrBlank() && recordUserId.isNullOrBlank()
        }
    }

    fun parseCustomersFromJsonArray(customersArray: JSONArray): List<Customer> {
        val importedCustomers = mutableListOf<Customer>()
        val currentShopId = MerchantApplication.currentShopId
        val currentUserId = MerchantApplication.currentUserId
        
        for (i in 0 until customersArray.length()) {
            val cJson = customersArray.optJSONObject(i) ?: continue
            // Non-object entries and entries with a blank or missing id are skipped.
            val id = cJson.optString("id").takeIf { it.isNotBlank() } ?: continue
            
            val tagsList = mutableListOf<String>()
            val tagsJson = cJson.optJSONArray("tags")
            if (tagsJson != null) {
                for (j in 0 until tagsJson.length()) {
                    val tag = tagsJson.optString(j)
                    // Blank tags are dropped, and an absent tags array gives an empty list.
                    if (tag.isNotBlank()) tagsList.add(tag)
                }
            }
            
            val orderIdsList = mutableListOf<String>()
            val orderIdsJson = cJson.optJSONArray("orderIds")
            if (orderIdsJson != null) {
                for (j in 0 until orderIdsJson.length()) {
                    val orderId = orderIdsJson.optString(j)
                    if (orderId.isNotBlank()) orderIdsList.add(orderId)
                }
            }
            
            // Missing shop/user ids fall back to the current scope
            val customer = Customer(
                id = id,
                name = cJson.optString("name"),
                phone = cJson.optString("phone"),
                address = cJson.optString("address"),
                type = cJson.optString("type", "零售户"),
                notes = cJson.optString("notes"),
                hasDebt = cJson.optBoolean("hasDebt", false),
                orderIds = orderIdsList,
                avatarUrl = cJson.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
                tags = tagsList,
                shopId = cJson.optString("shopId").takeIf { it.isNotBlank() && it != "null" } ?: currentShopId,
                userId = cJson.optString("userId").takeIf { it.isNotBlank() && it != "null" } ?: currentUserId,
                updatedAt = cJson.optLong("updatedAt", System.currentTimeMillis()),
                isDeleted = cJson.optBoolean("isDeleted", false)
            )
            importedCustomers.add(customer)
        }
        return importedCustomers
    }

    private fun notesForCurrentScope(): List<Note> {
        val currentShopId = MerchantApplication.currentShopId
        val currentUserId = MerchantApplication.currentUserId
        // Repeats the rule of belongsToCurrentScope; keep the two in step.
        return NoteRepository.allNotesUnfiltered.filter { n ->
            when {
                !currentShopId.isNullOrBlank() -> {
                    n.shopId == currentShopId ||
                            (n.shopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && n.userId == currentUserId)
                }
                !currentUserId.isNullOrBlank() -> {
                    n.shopId.isNullOrBlank() && n.userId == currentUserId
                }
                else -> n.shopId.isNullOrBlank() && n.userId.isNullOrBlank()
            }
        }
    }

    private fun serializeNote(note: Note): JSONObject {
        return JSONObject().apply {
            put("id", note.id)
            put("title", note.title)
            put("content", note.content)
            put("isPinned", note.isPinned)
            // JSONObject.NULL keeps the key present, because put with a Kotlin null would remove
            // it.
            put("shopId", note.shopId ?: JSONObject.NULL)
            put("userId", note.userId ?: JSONObject.NULL)
            put("createdAt", note.createdAt)
            put("updatedAt", note.updatedAt)
            put("isDeleted", note.isDeleted)
        }
    }

    private fun JSONObject.optDoubleValueOrNull(key: String): Double? {
        // An absent key or a JSON null gives null. A non-numeric value comes back from optDouble
        // as NaN, not null.
        return if (has(key) && !isNull(key)) {
            runCatching { optDouble(key) }.getOrNull()
        } else {
            null
        }
    }

}
