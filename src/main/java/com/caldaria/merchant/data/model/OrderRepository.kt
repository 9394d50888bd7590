package com.caldaria.merchant.data.model

import android.content.Context
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.local.deletedOrderIdEntity
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import java.util.Calendar

// Keeps the in-memory order list and the set of soft-deleted order IDs together with their persistence.
object OrderRepository {

    private val _orders = mutableListOf<Order>()
    private val _deletedOrderIds = mutableSetOf<String>()

    private val _dataVersion = MutableStateFlow(System.currentTimeMillis())
    val dataVersion: StateFlow<Long> = _dataVersion

    private const val DELETED_IDS_PREFS = "deleted_order_ids_prefs"
    private const val KEY_DELETED_IDS = "deleted_order_ids"

    private var lastOrderDate: String = ""
    private var todayOrderCounter: Int = 0

    init {
        loadDeletedOrderIds()
    }

    private fun loadDeletedOrderIds() {
        try {
            val app = MerchantApplication.getInstance() ?: return
            val localPersistence = LocalPersistence.readOrderData()
            // After migration the persisted entities are authoritative, so the set is reset from
            // them first; without migration the set is only ever added to and never cleared.
            if (localPersistence.migrated) {
                _deletedOrderIds.clear()
                _deletedOrderIds.addAll(localPersistence.deletedOrderIds.map { it.orderId })
            }
            // Preference IDs are merged on top, so an ID in either store counts as deleted.
            val prefs = app.getSharedPreferences(DELETED_IDS_PREFS, Context.MODE_PRIVATE)
            val json = prefs.getString(KEY_DELETED_IDS, null)
            if (json != null) {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val id = array.getString(i)
                    _deletedOrderIds.add(id)
                }
            }
            // Writes the merged set back so both stores hold the same IDs. Existing entities are
            // kept unchanged, and only IDs new to this store get the current shop and user.
            if (localPersistence.migrated) {
                val existingById = localPersistence.deletedOrderIds.associateBy { it.orderId }
                val currentShopId = MerchantApplication.getCurrentShopId()
                val currentUserId = MerchantApplication.getCurrentUserId()
                LocalPersistence.replaceDeletedOrderIds(
                    _deletedOrderIds.map { id ->
                        existingById[id] ?: deletedOrderIdEntity(id, currentShopId, currentUserId)
                    }
                )
            }
            println("OrderRepository: 加载了 ${_deletedOrderIds.size} 个已删除订单ID")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveDeletedOrderIds() {
        try {
            val app = MerchantApplication.getInstance() ?: return
            val prefs = app.getSharedPreferences(DELETED_IDS_PREFS, Context.MODE_PRIVATE)
            val array = JSONArray(_deletedOrderIds.toList())
            prefs.edit().putString(KEY_DELETED_IDS, array.toString()).apply()
            // Entities already stored keep their original shop and user; only newly added IDs are
            // stamped with the current ones.
            val existingById = LocalPersistence.readOrderData().deletedOrderIds.associateBy { it.orderId }
            val currentShopId = MerchantApplication.getCurrentShopId()
            val currentUserId = MerchantApplication.getCurrentUserId()
            LocalPersistence.replaceDeletedOrderIds(
                _deletedOrderIds.map { id ->
                    existingById[id] ?: deletedOrderIdEntity(id, currentShopId, currentUserId)
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun markOrderAsDeleted(orderId: String) {
        _deletedOrderIds.add(orderId)
        saveDeletedOrderIds()
    }

    fun reloadDeletedOrderIdsFromLocalStorage() {
        loadDeletedOrderIds()
    }

    fun isOrderDeleted(orderId: String): Boolean {
        // An empty set triggers a reload on every call until at least one ID is present.
        if (_deletedOrderIds.isEmpty()) {
            loadDeletedOrderIds()
        }
        return _deletedOrderIds.contains(orderId)
    }

    fun getAllOrders(): List<Order> {
        val shopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        return synchronized(_orders) {
            // With no user, nothing is visible. With a shop, the result is the shop's orders plus
            // shopless orders owned by the user. Without a shop, it is the user's orders plus
            // orders that have no owner.
            val baseOrders = when {
                currentUserId.isNullOrBlank() -> emptyList<Order>()
                !shopId.isNullOrBlank() ->
                    _orders.filter { order ->
                        !order.isDeleted &&
                            (order.shopId == shopId ||
                                (order.shopId.isNullOrBlank() && order.userId == currentUserId))
                    }
                else ->
                    _orders.filter { order ->
                        !order.isDeleted &&
                            (order.userId == currentUserId || order.userId.isNullOrBlank())
                    }
            }
            baseOrders
        }.map { withNormalizedPayments(it) }
            .sortedByDescending { it.createdAt }
            .distinctBy { it.id }
    }

    fun getAllOrdersUnfiltered(): List<Order> {
        return synchronized(_orders) {
            // The disk is read only when memory is empty; a failed read leaves the list empty, and
            // the next call tries again.
            if (_orders.isEmpty()) {
                println("OrderRepository: 内存中没有订单，尝试从磁盘加载...")
                try {
                    val persistedOrders = SharedPrefsHelper.loadOrders()
                    if (persistedOrders.isNotEmpty()) {
                        println("OrderRepository: 从磁盘加载了 ${persistedOrders.size} 个订单")
                        val normalizedOrders = persistedOrders.map { order ->
                            withNormalizedPayments(order)
                        }
                        _orders.addAll(normalizedOrders)
                        _orders.sortByDescending { it.createdAt }
                    }
                } catch (e: Exception) {
                    println("OrderRepository: 从磁盘加载订单失败: ${e.message}")
                    e.printStackTrace()
                }
            }
            _orders.toList()
        }.map { withNormalizedPayments(it) }
            .sortedByDescending { it.createdAt }
            .distinctBy { it.id }
    }

    fun getOrderById(id: String): Order? {
        val cachedOrder = synchronized(_orders) {
            _orders.firstOrNull { it.id == id }
        }
        if (cachedOrder != null) {
            // A soft-deleted cached order returns null without consulting the disk.
            return if (cachedOrder.isDeleted) null else withNormalizedPayments(cachedOrder)
        }
        println("OrderRepository: 内存中未找到订单 $id，尝试从磁盘加载...")
        val persistedOrders = SharedPrefsHelper.loadOrders()
        val persistedOrder = persistedOrders.firstOrNull { it.id == id }
        if (persistedOrder != null) {
            if (persistedOrder.isDeleted) {
                println("OrderRepository: 订单 $id 在磁盘中已被软删除，跳过恢复")
                return null
            }
            println("OrderRepository: 从磁盘成功恢复订单 ${persistedOrder.orderNumber}，同步到内存")
            synchronized(_orders) {
                // The lock was released during the disk read, so another caller may have inserted
                // this order already.
                if (_orders.none { it.id == id }) {
                    _orders.add(persistedOrder)
                    _orders.sortByDescending { it.createdAt }
                }
            }
        }
        return persistedOrder?.let { withNormalizedPayments(it) }
    }

    fun addOrder(order: Order) {
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        // A blank or null owner on the incoming order falls back to the current shop and user.
        val resolvedShopId = order.shopId?.takeIf { it.isNotBlank() } ?: currentShopId
        val resolvedUserId = order.userId?.takeIf { it.isNotBlank() } ?: currentUserId
        val normalizedOrder = OrderOperationLogbook.recordLocalChange(
            null,
            withNormalizedPayments(
                order.copy(
                    updatedAt = System.currentTimeMillis(),
                    shopId = resolvedShopId,
                    userId = resolvedUserId
                )
            )
        )
        synchronized(_orders) {
            _orders.add(normalizedOrder)
            _orders.sortByDescending { it.createdAt }
        }
        val itemReservationAdjustments = buildOrderReservationImpactMap(normalizedOrder)
            .map { (productId, quantity) -> productId to -quantity }
        val orderReservationTouchedProductIds = applyOrderStockAdjustments(
            itemReservationAdjustments,
            "创建订单预占库存 - 订单${normalizedOrder.orderNumber.ifBlank { normalizedOrder.id }}"
        )
        // Saved after the stock adjustments so the order and stock changes persist together; only
        // the products touched are then synced.
        saveData()
        syncProductsToCloud(orderReservationTouchedProductIds)
    }

    fun generateOrderNumber(): String {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR) % 100
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val datePart = String.format("%02d%02d", month, day)
        val timePart = String.format("%02d%02d", hour, minute)
        // The reset key holds month, day, hour and minute, so the counter restarts every minute
        // rather than every day.
        val currentDate = datePart + timePart
        if (currentDate != lastOrderDate) {
            lastOrderDate = currentDate
            todayOrderCounter = 0
        }
        todayOrderCounter++
        val counterStr = String.format("%03d", todayOrderCounter)
        return "DD" + "$year" + datePart + timePart + counterStr
    }

}
