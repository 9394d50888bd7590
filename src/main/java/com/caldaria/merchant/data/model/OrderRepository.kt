/*
 * Holds the process-wide order list and keeps stored copies, product order stock and cloud copies
 * in step with it. Writers such as addOrder, updateOrder, deleteOrder and the cloud merges change
 * the list while locking the list object. They then move stock through ProductRepository or
 * SimpleStockManager, persist through saveData (SharedPrefsHelper plus a dataVersion bump) and
 * start background uploads on GlobalScope. Readers like getAllOrders filter by the session's shop
 * and user from MerchantApplication and return normalized, newest-first, id-unique copies. A
 * separately stored set of deleted ids keeps soft-deleted orders from being revived by cloud
 * merges, and JSON and Excel import and export sit at the end.
 */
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
import com.caldaria.merchant.data.repository.ProductRepository
import android.util.Log
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.SimpleStockManager
import com.caldaria.merchant.data.repository.StockRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import com.caldaria.merchant.data.repository.erp.ErpIntegration
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.data.repository.CustomerRepository
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.time.Instant
import com.caldaria.merchant.utils.ExcelUtils
import java.io.BufferedReader
import java.io.InputStreamReader


// Keeps the in-memory order list and the set of soft-deleted order IDs together with their persistence.
object OrderRepository {

    /**
     * The single in-memory order list. Soft-deleted orders stay in it with isDeleted = true, so
     * they still act as tombstones during merges. Code that copies or replaces entries locks on
     * this list object; JVM monitors are reentrant, so saveData may run while a caller already
     * holds the lock.
     */
    private val _orders = mutableListOf<Order>()
    /**
     * Ids known to be deleted, from local deletes or from deleted cloud copies. Entries are added
     * through markOrderAsDeleted and loadDeletedOrderIds; the only removal is the clear-and-refill
     * in loadDeletedOrderIds when LocalPersistence reports a migrated store.
     */
    private val _deletedOrderIds = mutableSetOf<String>()

    /**
     * Starts at load time and is set to the current millis after each save or bulk change.
     * Collectors should treat any new value as a change signal; the number is a time, not a count
     * or revision.
     */
    private val _dataVersion = MutableStateFlow(System.currentTimeMillis())
    val dataVersion: StateFlow<Long> = _dataVersion

    private const val DELETED_IDS_PREFS = "deleted_order_ids_prefs"
    private const val KEY_DELETED_IDS = "deleted_order_ids"

    /**
     * Month-day-hour-minute key of the last number from generateOrderNumber, despite its name;
     * when the key changes, the counter restarts.
     */
    private var lastOrderDate: String = ""
    /**
     * Running count within the current minute key. It lives only in memory, so after a process
     * restart numbers start again at 001.
     */
    private var todayOrderCounter: Int = 0

    /**
     * Runs on first access to the object. If MerchantApplication.instance is still null then,
     * loading returns early and the set stays empty until isOrderDeleted or
     * reloadDeletedOrderIdsFromLocalStorage loads it again.
     */
    init {
        loadDeletedOrderIds()
    }

    /**
     * Rebuilds the deleted-id set from two stores. When LocalPersistence reports migrated, its
     * rows replace the set first; the JSON array in shared preferences is then added on top. After
     * a migration the union is written back, so both stores end with the same ids. Any exception
     * is printed and leaves whatever was loaded up to that point.
     */
    private fun loadDeletedOrderIds() {
        try {
            val app = MerchantApplication.instance ?: return
            val localPersistence = LocalPersistence.readOrderData()
            if (localPersistence.migrated) {
                _deletedOrderIds.clear()
                _deletedOrderIds.addAll(localPersistence.deletedOrderIds.map { it.orderId })
            }
            val prefs = app.getSharedPreferences(DELETED_IDS_PREFS, Context.MODE_PRIVATE)
            val json = prefs.getString(KEY_DELETED_IDS, null)
            // A missing key means preferences never held the list. Since ids are only added, an id
            // present in both stores appears once in the set.
            if (json != null) {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val id = array.getString(i)
                    _deletedOrderIds.add(id)
                }
            }
            if (localPersistence.migrated) {
                // Existing rows keep their stored shop and user; only ids that came solely from
                // preferences get a new row stamped with the current session. Example: stored rows
                // {A}, preferences [A, B] → rows A (unchanged) and B (current shop and user).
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

    /**
     * Writes the whole set to both stores on every call. Preferences get a JSON array through
     * apply(), which returns before the disk write finishes. LocalPersistence gets a full
     * replacement list, reusing stored rows for known ids; unlike loading, this step does not
     * check the migrated flag.
     */
    private fun saveDeletedOrderIds() {
        try {
            val app = MerchantApplication.instance ?: return
            val prefs = app.getSharedPreferences(DELETED_IDS_PREFS, Context.MODE_PRIVATE)
            val array = JSONArray(_deletedOrderIds.toList())
            prefs.edit().putString(KEY_DELETED_IDS, array.toString()).apply()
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

    /**
     * Adding an id that is already present leaves the set unchanged, but both stores are still
     * rewritten.
     */
    fun markOrderAsDeleted(orderId: String) {
        _deletedOrderIds.add(orderId)
        saveDeletedOrderIds()
    }

    fun reloadDeletedOrderIdsFromLocalStorage() {
        loadDeletedOrderIds()
    }

    /**
     * An empty set triggers a reload first, so a call made before the application instance existed
     * still sees persisted ids. While the stores are truly empty, every call reloads.
     */
    fun isOrderDeleted(orderId: String): Boolean {
        if (_deletedOrderIds.isEmpty()) {
            loadDeletedOrderIds()
        }
        return _deletedOrderIds.contains(orderId)
    }

    /**
     * Returns the orders visible to the current session. With no user id, the result is empty.
     * With a shop id, an order shows when it belongs to that shop, or has no shop and belongs to
     * the current user. Without a shop id, it shows when it belongs to the current user or has no
     * user. Soft-deleted orders are left out in both cases. Filtering runs under the lock;
     * normalizing, newest-first sorting and distinctBy id run on the copy. Sorting first means the
     * copy with the larger createdAt survives a duplicate id.
     */
    fun getAllOrders(): List<Order> {
        val shopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        return synchronized(_orders) {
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
        }.map { it.withNormalizedPayments() }
            .sortedByDescending { it.createdAt }
            .distinctBy { it.id }
    }

    /**
     * Same shaping as getAllOrders, but with no shop, user or deletion filter. An empty list is
     * first filled from SharedPrefsHelper while holding the lock, so a call after a cold start may
     * read and parse disk. A load failure is printed and yields an empty result.
     */
    fun getAllOrdersUnfiltered(): List<Order> {
        return synchronized(_orders) {
            if (_orders.isEmpty()) {
                println("OrderRepository: 内存中没有订单，尝试从磁盘加载...")
                try {
                    val persistedOrders = SharedPrefsHelper.loadOrders()
                    if (persistedOrders.isNotEmpty()) {
                        println("OrderRepository: 从磁盘加载了 ${persistedOrders.size} 个订单")
                        val normalizedOrders = persistedOrders.map { order ->
                            order.withNormalizedPayments()
                        }
                        _orders.addAll(normalizedOrders)
                        _orders.sortByDescending { it.createdAt }
                    }
                } catch (e: Exception) {
                    println("OrderRepository: 从磁盘加载订单失败: ${e.message}")
                    e.printStackTrace()
                }
            }
            // The lock covers only the disk fill and this copy; normalization and sorting work on
            // the snapshot.
            _orders.toList()
        }.map { it.withNormalizedPayments() }
            .sortedByDescending { it.createdAt }
            .distinctBy { it.id }
    }

    /**
     * Turns any exception from getAllOrders, for example while reading the session, into null
     * rather than an empty list. Callers can tell a failure apart from no orders.
     */
    fun getAllOrdersOrNull(): List<Order>? = runCatching { getAllOrders() }.getOrNull()

    // Stores an order taken from the cloud as it is (no stock change, no push); the orders in
    // removeOrderIds are dropped first, e.g. a local temp id replaced by the server's id.
    fun restorePulledOrder(order: Order, removeOrderIds: Set<String> = emptySet()) {
        synchronized(_orders) {
            // it.id != order.id keeps the entry that the pulled order replaces.
            // updateOrderFromSync then overwrites that entry in place rather than appending a
            // second copy. Example: removeOrderIds {tmp-1} with a pulled id srv-9 drops tmp-1 and
            // updates srv-9.
            _orders.removeAll { it.id in removeOrderIds && it.id != order.id }
        }
        updateOrderFromSync(order)
        // updateOrderFromSync already bumps dataVersion through saveData. This sets it again so
        // observers see the removal even when saveData returned early.
        _dataVersion.value = System.currentTimeMillis()
    }

    /**
     * Asks the outbox whether an ORDER upload is queued, keyed by id and the order's own shop and
     * user. For an id not in memory, the session's shop and user are used instead.
     */
    fun hasPendingUploadState(orderId: String): Boolean {
        val order = synchronized(_orders) { _orders.firstOrNull { it.id == orderId } }
        return com.caldaria.merchant.data.api.UnifiedSyncOutbox.hasPending(
            "ORDER",
            orderId,
            order?.shopId ?: MerchantApplication.getCurrentShopId(),
            order?.userId ?: MerchantApplication.getCurrentUserId()
        )
    }

    /**
     * Looks in memory first; a soft-deleted hit returns null without touching disk. On a miss, it
     * loads every stored order through SharedPrefsHelper. A stored, non-deleted match is added to
     * memory if still absent under the lock, then returned normalized. Neither lookup is filtered
     * by shop or user.
     */
    fun getOrderById(id: String): Order? {
        val cachedOrder = synchronized(_orders) {
            _orders.firstOrNull { it.id == id }
        }
        if (cachedOrder != null) {
            return if (cachedOrder.isDeleted) null else cachedOrder.withNormalizedPayments()
        }
        println("OrderRepository: 内存中未找到订单 $id，尝试从磁盘加载...")
        // Each memory miss reads and parses the whole stored list, so repeated lookups of unknown
        // ids pay that cost every time.
        val persistedOrders = SharedPrefsHelper.loadOrders()
        val persistedOrder = persistedOrders.firstOrNull { it.id == id }
        if (persistedOrder != null) {
            if (persistedOrder.isDeleted) {
                println("OrderRepository: 订单 $id 在磁盘中已被软删除，跳过恢复")
                return null
            }
            println("OrderRepository: 从磁盘成功恢复订单 ${persistedOrder.orderNumber}，同步到内存")
            synchronized(_orders) {
                if (_orders.none { it.id == id }) {
                    _orders.add(persistedOrder)
                    _orders.sortByDescending { it.createdAt }
                }
            }
        }
        // Reached by a non-deleted disk hit or by a total miss; the miss yields null.
        return persistedOrder?.let { it.withNormalizedPayments() }
    }

    /**
     * Stamps updatedAt and fills a blank shop or user from the session. It normalizes payments and
     * lets OrderOperationLogbook record the order as new, with null as the previous copy. The
     * entry is appended without checking for an existing id; a repeated id leaves two entries that
     * readers later collapse with distinctBy. Then the reservation is taken from order stock, the
     * list is saved, and touched products are pushed.
     */
    fun addOrder(order: Order) {
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        val resolvedShopId = order.shopId?.takeIf { it.isNotBlank() } ?: currentShopId
        val resolvedUserId = order.userId?.takeIf { it.isNotBlank() } ?: currentUserId
        val normalizedOrder = OrderOperationLogbook.recordLocalChange(
            null,
            (
                order.copy(
                    updatedAt = System.currentTimeMillis(),
                    shopId = resolvedShopId,
                    userId = resolvedUserId
                )
            ).withNormalizedPayments()
        )
        synchronized(_orders) {
            _orders.add(normalizedOrder)
            _orders.sortByDescending { it.createdAt }
        }
        // Reservations are negated before applying. Example: 3 units of P plus 2 restocked and 1
        // returned give (P, -4), lowering P's order stock by 4.
        val itemReservationAdjustments = buildOrderReservationImpactMap(normalizedOrder)
            .map { (productId, quantity) -> productId to -quantity }
        val orderReservationTouchedProductIds = applyOrderStockAdjustments(
            itemReservationAdjustments,
            "创建订单预占库存 - 订单${normalizedOrder.orderNumber.ifBlank { normalizedOrder.id }}"
        )
        // Saving happens after the stock changes. The push below sends only products; the order
        // itself is not uploaded by this method.
        saveData()
        syncProductsToCloud(orderReservationTouchedProductIds)
    }

    /**
     * Builds "DD" + year % 100 (unpadded) + MMdd + HHmm + a counter of at least three digits.
     * Example: year%100 = 25, month 3, day 7, 09:05, with two earlier calls in that minute →
     * DD2503070905003. A new minute restarts the counter at 001. Beyond 999 calls in one minute
     * the counter grows to four digits.
     */
    fun generateOrderNumber(): String {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR) % 100
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val datePart = String.format("%02d%02d", month, day)
        val timePart = String.format("%02d%02d", hour, minute)
        val currentDate = datePart + timePart
        // The reset compares month, day, hour and minute only; the year is not part of the key.
        if (currentDate != lastOrderDate) {
            lastOrderDate = currentDate
            todayOrderCounter = 0
        }
        todayOrderCounter++
        val counterStr = String.format("%03d", todayOrderCounter)
        return "DD" + "$year" + datePart + timePart + counterStr
    }



    /**
     * 创建订单
     */
    fun createOrder(
        id: String,
        orderNumber: String,
        customerName: String,
        customerPhone: String,
        address: String,
        items: List<OrderItem>,
        paidAmount: Double,
        paymentMethod: PaymentMethod,
        customerId: String = "",
        createdAt: Long = System.currentTimeMillis(),
        paperReceipts: List<com.caldaria.merchant.data.model.PaperReceipt> = emptyList(),
        remarks: String = ""
    ): Order {
        // ========== 在这里，订单记录下customerId，建立与客户的关联关系 ==========
        var finalCustomerId = customerId
        
        // 如果customerId为空但customerPhone不为空，尝试根据手机号查找已有客户
        if (finalCustomerId.isBlank() && customerPhone.isNotBlank()) {
            // createOrder links the order to a customer. When no id is given, the first customer
            // whose phone equals customerPhone exactly is used; no match leaves customerId blank.
            val existingCustomer = com.caldaria.merchant.data.repository.CustomerRepository.getAllCustomers()
                .find { it.phone == customerPhone }
            finalCustomerId = existingCustomer?.id ?: ""
        }
        
        println("OrderRepository: 创建订单 - 客户ID: $finalCustomerId, 客户名称: $customerName")
        
        val totalAmount = items.sumOf { it.subTotal }
        // Paid requires a positive total. A total of 0 is never paid; 120 paid against a total of
        // 100 is paid; 99.99 against 100 is not.
        val isPaid = paidAmount >= totalAmount && totalAmount > 0
        
        // 获取当前用户的门店ID和用户ID
        val shopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId()
        val userId = com.caldaria.merchant.MerchantApplication.getCurrentUserId()
        
        println("OrderRepository: 创建订单 - shopId=$shopId, userId=$userId")
        
        // The order starts PENDING. A positive paidAmount becomes one payment record at createdAt,
        // with the session user as operator; zero or negative gives no record.
        val order = Order(
            id = id,
            orderNumber = orderNumber,
            customerId = finalCustomerId,
            customerName = customerName,
            customerPhone = customerPhone,
            address = address,
            items = items,
            totalAmount = totalAmount,
            status = OrderStatus.PENDING,
            createdAt = createdAt,
            remarks = remarks,
            paymentMethod = paymentMethod,
            payStatus = isPaid,
            paidAmount = paidAmount, // ★开单时的一次性收款
            paperReceipts = paperReceipts, // 纸质小票签收记录
            paymentRecords = if (paidAmount > 0) listOf(
                OrderPaymentRecord(
                    orderId = id,
                    amount = paidAmount,
                    paymentMethod = paymentMethod,
                    occurredAt = createdAt,
                    note = "开单收款",
                    operatorId = userId,
                    operatorName = com.caldaria.merchant.MerchantApplication.getCurrentUserDisplayName(),
                    createdAt = createdAt,
                    updatedAt = createdAt
                )
            ) else emptyList(),
            shopId = shopId,
            userId = userId
        )
        
        // addOrder restamps, normalizes, logs, reserves stock and saves. The value returned below
        // is the object built here, so it does not carry the changes addOrder made to its stored
        // copy.
        addOrder(order)
        println("OrderRepository: 已创建订单 #${order.orderNumber} 关联到客户ID: ${order.customerId}")
        return order
    }

    // Resolves the stock product behind an order item id: the order item itself, then a restock
    // item with that id, then an "extra_" id suffix, and finally a lookup by product name and unit.
    private fun resolveOrderMutationProductId(
        order: Order,
        orderItemId: String,
        fallbackName: String? = null,
        fallbackUnit: String? = null
    ): String? {
        // Step 1: the order's own item. A product id counts only while ProductRepository still has
        // that product; otherwise the search continues.
        val mainItem = order.items.find { it.id == orderItemId }
        if (mainItem != null) {
            // Temporary non-stock items and receipt-temp products never map to stock. Returning
            // null here skips every later fallback, including the name lookup.
            if (mainItem.isTemporaryNonStock || mainItem.productId.startsWith("receipt-temp:")) {
                return null
            }
            mainItem.productId
                .takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
                ?.let { return it }
        }

        // Step 2: a restock line with this id. The part after the last underscore is taken as the
        // product id. Example: rs_17_P42 → P42, if P42 exists.
        val restockProductId = order.restockRecords
            .asSequence()
            .flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }
            ?.orderItemId
            ?.substringAfterLast('_')
            ?.takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
        if (restockProductId != null) {
            return restockProductId
        }

        // Step 3: the same suffix rule for extra_ ids. Example: extra_P42 → P42 when that product
        // exists.
        if (orderItemId.startsWith("extra_")) {
            val extraProductId = orderItemId.substringAfterLast('_')
                .takeIf { it.isNotBlank() && it != orderItemId && ProductRepository.getProductById(it) != null }
            if (extraProductId != null) {
                return extraProductId
            }
        }

        // Step 4: first a product with the same name and unit (any unit when none is given), then
        // any product with the same name. The first match in product-list order wins, so duplicate
        // names resolve to the earlier product.
        if (!fallbackName.isNullOrBlank()) {
            val matchedByNameAndUnit = ProductRepository.getAllProducts().find {
                it.name == fallbackName && (fallbackUnit.isNullOrBlank() || it.unit == fallbackUnit)
            }
            if (matchedByNameAndUnit != null) {
                return matchedByNameAndUnit.id
            }
            return ProductRepository.getAllProducts().find { it.name == fallbackName }?.id
        }

        return null
    }

    /**
     * Collects per product the stock this order actually moved: each DELIVERED batch line becomes
     * a delivery event, and each return line a return event. Both event lists go to
     * buildChronologicalDeliveredStockImpact for the net figure. Quantities are truncated with
     * toInt, so 2.7 counts as 2 and 0.5 is dropped. Lines whose product cannot be resolved are
     * ignored.
     */
    private fun buildOrderStockImpactMap(order: Order): Map<String, Int> {
        val deliveredEvents = mutableListOf<TimedProductInventoryQuantity>()
        val returnEvents = mutableListOf<TimedProductInventoryQuantity>()

        // A batch event is timed by its actual delivery time, else its planned delivery time, else
        // its creation time.
        order.deliveryBatches
            .filter { it.deliveryStatus == com.caldaria.merchant.data.model.DeliveryStatus.DELIVERED }
            .forEach { batch ->
                val eventTime = batch.actualDeliveryTime?.toEpochMilli()
                    ?: batch.deliveryTime?.toEpochMilli()
                    ?: batch.creationTime.toEpochMilli()

                batch.items.forEach { batchItem ->
                    if (batchItem.isTemporaryNonStock || batchItem.productId.startsWith("receipt-temp:")) {
                        return@forEach
                    }
                    // Also skips a batch line whose matching order item is temporary, even when
                    // the batch line itself is not flagged.
                    val isMainItem = order.items.find { it.id == batchItem.id }?.isTemporaryNonStock == true
                    if (isMainItem) {
                        return@forEach
                    }
                    val quantity = batchItem.quantity.toInt()
                    if (quantity <= 0) return@forEach
                    // The batch line's own product id is used when that product still exists;
                    // otherwise resolution falls back through item, restock, extra_ and name
                    // rules.
                    val productId = batchItem.productId.takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
                        ?: resolveOrderMutationProductId(order, batchItem.id, batchItem.productName, batchItem.unit)
                    if (!productId.isNullOrBlank()) {
                        deliveredEvents += TimedProductInventoryQuantity(productId, quantity, eventTime)
                    }
                }
            }

        // Returns are timed by their record's createdAt, not by the delivery they undo.
        order.returnRecords.forEach { record ->
            record.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    returnEvents += TimedProductInventoryQuantity(productId, quantity, record.createdAt)
                }
            }
        }

        return buildChronologicalDeliveredStockImpact(deliveredEvents, returnEvents)
    }

    /**
     * Net whole units this order holds against order stock, per product: ordered items plus
     * restock lines minus return lines. Main items use their own productId and are skipped when it
     * is blank or unknown. Restock and return lines go through resolveOrderMutationProductId. Zero
     * totals are removed, so ordered 5, restocked 2 and returned 7 drops the product, while
     * returned 2 with nothing ordered leaves -2.
     */
    private fun buildOrderReservationImpactMap(order: Order): Map<String, Int> {
        val reservationQuantityMap = mutableMapOf<String, Int>()

        order.items.forEach { item ->
            if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:")) {
                return@forEach
            }
            val quantity = item.quantity.toInt()
            if (quantity <= 0 || item.productId.isBlank() || ProductRepository.getProductById(item.productId) == null) {
                return@forEach
            }
            reservationQuantityMap[item.productId] =
                (reservationQuantityMap[item.productId] ?: 0) + quantity
        }

        order.restockRecords.forEach { restockRecord ->
            restockRecord.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    reservationQuantityMap[productId] = (reservationQuantityMap[productId] ?: 0) + quantity
                }
            }
        }

        order.returnRecords.forEach { returnRecord ->
            returnRecord.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    reservationQuantityMap[productId] = (reservationQuantityMap[productId] ?: 0) - quantity
                }
            }
        }

        return reservationQuantityMap.filterValues { it != 0 }
    }

    /**
     * Name and unit for an order item id, from the first of items, restock lines, return lines or
     * batch lines that has it; otherwise two nulls.
     */
    private fun resolveOrderItemHint(order: Order, orderItemId: String): Pair<String?, String?> {
        order.items.firstOrNull { it.id == orderItemId }?.let { return it.productName to it.unit }
        order.restockRecords.asSequence().flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }?.let { return it.productName to it.unit }
        order.returnRecords.asSequence().flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }?.let { return it.productName to it.unit }
        order.deliveryBatches.asSequence().flatMap { it.items.asSequence() }
            .firstOrNull { it.id == orderItemId }?.let { return it.productName to it.unit }
        return null to null
    }

    private const val TAG = "OrderRepository"

    /**
     * 获取待配送预留占用（按商品聚合）
     * 以订单批次和库存记录为准
     */
    fun getPendingReservationByProduct(): Map<String, Int> {
        val reservedByProduct = mutableMapOf<String, Int>()
        // Only orders visible through getAllOrders count, so deleted orders and other shops or
        // users add nothing.
        getAllOrders().forEach { order ->
            buildPendingOrderReservationImpactMap(order).forEach { (productId, reserved) ->
                reservedByProduct[productId] = (reservedByProduct[productId] ?: 0) + reserved
            }
        }
        // Products whose summed pending reservation is zero or negative are dropped, so a negative
        // order cannot cancel another order's reservation in the result.
        return reservedByProduct.filter { (_, reserved) -> reserved > 0 }
    }

    /**
     * 按商品聚合订单真实库存口径：
     * - totalOrderedQuantity：当前订单商品总下单量（需要扣减库存的部分）
     * - deliveredQuantity：已完成发货进度
     * - pendingFulfillmentQuantity：当前真实订单-待配货数量（未完成发货剩余部分）
     */
    fun getProductOrderStockSummaries(): Map<String, ProductOrderStockSummary> {
        // Per-product accumulator. Name and unit come from the first line seen and are replaced
        // only while they are blank.
        data class MutableSummary(
            var productName: String,
            var unit: String,
            var totalOrderedQuantity: Double = 0.0,
            var deliveredQuantity: Double = 0.0
        )

        val summaries = mutableMapOf<String, MutableSummary>()

        // Unresolved products and non-positive quantities are ignored; the entry is created on
        // first sight.
        fun mergeOrderedQuantity(productId: String?, productName: String, unit: String, quantity: Double) {
            if (productId.isNullOrBlank() || quantity <= 0) return
            val summary = summaries.getOrPut(productId) {
                MutableSummary(productName = productName, unit = unit)
            }
            if (summary.productName.isBlank()) summary.productName = productName
            if (summary.unit.isBlank()) summary.unit = unit
            summary.totalOrderedQuantity += quantity
        }

        // Same rules as mergeOrderedQuantity, but adds to the delivered side.
        fun mergeDeliveredQuantity(productId: String?, productName: String, unit: String, quantity: Double) {
            if (productId.isNullOrBlank() || quantity <= 0) return
            val summary = summaries.getOrPut(productId) {
                MutableSummary(productName = productName, unit = unit)
            }
            if (summary.productName.isBlank()) summary.productName = productName
            if (summary.unit.isBlank()) summary.unit = unit
            summary.deliveredQuantity += quantity
        }

        // Unlike the integer stock maps, quantities stay Double here, so 2.5 counts as 2.5.
        getAllOrders().forEach { order ->
            order.items.forEach { item ->
                if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:") || item.quantity <= 0) return@forEach
                val productId = item.productId.takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
                    ?: resolveOrderMutationProductId(order, item.id, item.productName, item.unit)
                mergeOrderedQuantity(productId, item.productName, item.unit, item.quantity)
            }

            order.restockRecords.forEach { record ->
                record.items.forEach { item ->
                    if (item.quantity <= 0) return@forEach
                    val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                    mergeOrderedQuantity(productId, item.productName, item.unit, item.quantity)
                }
            }

            // Returns only reduce an entry that already exists. A return for a product not yet
            // seen in earlier lines or orders is ignored, so the result depends on processing
            // order. The total may go negative until it is clamped below.
            order.returnRecords.forEach { record ->
                record.items.forEach { item ->
                    if (item.quantity <= 0) return@forEach
                    val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                    if (!productId.isNullOrBlank()) {
                        summaries[productId]?.let { summary ->
                            summary.totalOrderedQuantity -= item.quantity
                        }
                    }
                }
            }

            // Only DELIVERED batches add to the delivered side; lines marked temporary on the
            // batch or on the matching order item are skipped.
            order.deliveryBatches
                .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
                .forEach { batch ->
                    batch.items.forEach { item ->
                        if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:")) return@forEach
                        val matchedOrderItem = order.items.firstOrNull { it.id == item.id }
                        if (matchedOrderItem?.isTemporaryNonStock == true || item.quantity <= 0) return@forEach
                        val productId = item.productId.takeIf { !it.isNullOrBlank() && ProductRepository.getProductById(it) != null }
                            ?: resolveOrderMutationProductId(order, item.id, item.productName, item.unit)
                        mergeDeliveredQuantity(productId, item.productName, item.unit, item.quantity)
                    }
                }
        }

        // Figures are clamped at zero before pending = ordered − delivered; products with nothing
        // ordered are dropped. Example: ordered 10, returned 3, delivered 4 → ordered 7, delivered
        // 4, pending 3. Delivered 12 against ordered 7 → pending 0.
        return summaries.mapNotNull { (productId, summary) ->
            val orderedQuantity = summary.totalOrderedQuantity.coerceAtLeast(0.0)
            val deliveredQuantity = summary.deliveredQuantity.coerceAtLeast(0.0)
            val pendingQuantity = (orderedQuantity - deliveredQuantity).coerceAtLeast(0.0)
            if (orderedQuantity <= 0.0 && pendingQuantity <= 0.0) return@mapNotNull null

            // The current product name and unit win over those taken from order lines; the
            // captured ones serve only for products no longer listed.
            val product = ProductRepository.getProductById(productId)
            productId to ProductOrderStockSummary(
                productId = productId,
                productName = product?.name ?: summary.productName,
                unit = product?.unit ?: summary.unit,
                totalOrderedQuantity = orderedQuantity,
                deliveredQuantity = deliveredQuantity,
                pendingQuantity = pendingQuantity
            )
        }.toMap()
    }

    /**
     * 修正历史订单库存关联与扣减差异
     * 1. 重新计算商品订单库存(effectiveOrderStock=stock-待配送预留)
     * 2. 仅修复数值偏差
     */
    fun reconcileHistoricalOrderInventory(syncToCloud: Boolean = true): Int {
        // Sets each product's orderStock to stock minus its pending reservation, touching only
        // products whose effectiveOrderStock differs, and returns how many changed. Example: stock
        // 50, pending 12, current effective 40 → orderStock 38. Products are written without their
        // own cloud sync; the changed ones are pushed in one background pass when syncToCloud is
        // true.
        val products = ProductRepository.getAllProducts()
        // With no products nothing can be reconciled, and 0 is returned before the reservation
        // scan runs.
        if (products.isEmpty()) return 0

        val reservedByProduct = getPendingReservationByProduct()
        val touchedProductIds = mutableSetOf<String>()

        products.forEach { product ->
            val oldActual = product.stock
            val oldReservation = reservedByProduct[product.id] ?: 0
            val newEffective = oldActual - oldReservation

            val oldEffective = product.effectiveOrderStock

            // Equal values are skipped, so rerunning this after a successful pass writes nothing.
            if (oldEffective != newEffective) {
                val now = System.currentTimeMillis()
                val updatedProduct = product.copy(orderStock = newEffective, updatedAt = now)
                ProductRepository.updateProduct(updatedProduct, syncToCloud = false)
                touchedProductIds.add(product.id)
                Log.i(
                    TAG,
                    "\u2605\u2605\u2605 \u5386\u53f2\u8ba2\u5355\u5e93\u5b58\u5173\u8054\u4fee\u6b63: ${product.name}, \u5b9e\u9645\u5e93\u5b58=${product.stock}, " +
                        "\u65e7\u5f00\u5355\u5e93\u5b58=${product.effectiveOrderStock}, \u65b0\u5f00\u5355\u5e93\u5b58=$newEffective, " +
                        "\u5f85\u914d\u9001\u5360\u7528=${reservedByProduct[product.id] ?: 0}"
                )
            }
        }

        if (syncToCloud) {
            syncProductsToCloud(touchedProductIds)
        }

        return touchedProductIds.size
    }

    /**
     * Names which parts differ between the two copies, joined with "、", or a generic edit label
     * when only other fields changed. It is used only in the stock-adjustment reason text.
     */
    private fun buildOrderInventoryMutationLabel(previousOrder: Order, updatedOrder: Order): String {
        val labels = mutableListOf<String>()
        if (previousOrder.returnRecords != updatedOrder.returnRecords) labels += "退货"
        if (previousOrder.deliveryBatches != updatedOrder.deliveryBatches) labels += "配送批次"
        if (previousOrder.restockRecords != updatedOrder.restockRecords) labels += "加购"
        if (previousOrder.items != updatedOrder.items) labels += "订单商品"
        return if (labels.isEmpty()) "订单编辑" else labels.joinToString("、")
    }

    /**
     * 订单编辑后的库存修正
     * 1. 计算商品订单库存差异
     * 2. 差额修正值计入库存
     * 3. 修正订单库存关联
     */
    private fun reconcileInventoryForUpdatedOrder(
        previousOrder: Order,
        updatedOrder: Order
    ): Set<String> {
        // Compares the delivered-minus-returned stock impact before and after the edit.
        val oldImpact = buildOrderStockImpactMap(previousOrder)
        val newImpact = buildOrderStockImpactMap(updatedOrder)

        // delta = old − new per product, so the adjustment reverses the old impact and applies the
        // new one in a single step. Products with equal impact drop out. Example: old 3, new 5 →
        // −2; a product only in the old map with 4 → +4.
        val deltaAdjustments = (oldImpact.keys + newImpact.keys)
            .mapNotNull { productId -> // 遍历差异
                val delta = (oldImpact[productId] ?: 0) - (newImpact[productId] ?: 0)
                if (delta != 0) productId to delta else null
            }

        // With no differences, nothing is written and no products are reported.
        if (deltaAdjustments.isEmpty()) return emptySet()

        val reason = "订单变更库存修正(${buildOrderInventoryMutationLabel(previousOrder, updatedOrder)}) - 订单${updatedOrder.orderNumber.ifBlank { updatedOrder.id }}"
        // batchAdjustStock reports false if any item failed. That result only chooses the log
        // level; every listed product is returned either way.
        val adjusted = SimpleStockManager.batchAdjustStock(
            items = deltaAdjustments,
            reason = reason,
            orderId = updatedOrder.id,
            orderNumber = updatedOrder.orderNumber
        )

        if (adjusted) {
            Log.i(
                TAG,
                "\u2605\u2605\u2605 \u8ba2\u5355\u5e93\u5b58\u5dee\u5f02\u4fee\u6b63\u5b8c\u6210: orderId=${updatedOrder.id}, adjustments=${deltaAdjustments.joinToString()}"
            )
        } else {
            Log.e(
                TAG,
                "\u2605\u2605\u2605 \u8ba2\u5355\u5e93\u5b58\u5dee\u5f02\u4fee\u6b63\u5b58\u5728\u5931\u8d25\u9879: orderId=${updatedOrder.id}, adjustments=${deltaAdjustments.joinToString()}"
            )
        }

        return deltaAdjustments.map { it.first }.toSet()
    }

    private fun buildPendingOrderReservationImpactMap(order: Order): Map<String, Int> {
        // Starts from the full reservation map; buildPendingReservationDeltas then removes what
        // has already left stock.
        val baseImpact = buildOrderReservationImpactMap(order).toMutableMap()
        // Active batches come from DeliveryRepository, not from the order's own deliveryBatches,
        // so both the delivered count and the ledger filter follow the delivery side's view.
        val activeBatches = DeliveryRepository.activeBatchesForOrder(order)
        val activeBatchIds = activeBatches.map { it.id }.toSet()
        // Units on active DELIVERED batches, per product. A non-blank batch product id is used
        // without checking that the product still exists; quantities are truncated to whole units.
        val deliveredDeductionByProduct = activeBatches
            .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
            .flatMap { batch -> batch.items }
            .fold(mutableMapOf<String, Int>()) { acc, item ->
                val productId = item.productId?.takeIf { it.isNotBlank() }
                    ?: resolveOrderMutationProductId(order, item.id, item.productName, item.unit)
                val quantity = item.quantity.toInt()
                if (!productId.isNullOrBlank() && quantity > 0) {
                    acc[productId] = (acc[productId] ?: 0) + quantity
                }
                acc
            }
        // Ledger measure of the same deliveries. Only records tied to an active batch whose reason
        // mentions delivery (配送) or pickup (自提) count. Per product the deltas are summed, negated
        // and clamped at zero. Example: −6 and +2 → 4; a positive sum → 0.
        val outboundRecords = StockRepository.getRecordsLinkedToOrder(
            orderId = order.id,
            orderNumber = order.orderNumber,
            relatedBatchIds = activeBatchIds
        ).filter { record ->
            val relatedBatchId = record.relatedBatchId
            relatedBatchId != null &&
                relatedBatchId.isNotBlank() &&
                relatedBatchId in activeBatchIds &&
                (
                    record.reason.orEmpty().contains("配送") ||
                        record.reason.orEmpty().contains("自提")
                    )
        }.groupBy { it.productId }
            .mapValues { (_, records) ->
                (-records.sumOf { record -> record.normalizedStockDelta() }).coerceAtLeast(0)
            }

        // Both measures are handed over together; how they combine with the total is decided
        // inside buildPendingReservationDeltas.
        return buildPendingReservationDeltas(
            totalByProduct = baseImpact,
            deliveredByBatch = deliveredDeductionByProduct,
            deliveredByLedger = outboundRecords
        )
    }



    private fun applyOrderStockAdjustments(adjustments: List<Pair<String, Int>>, reason: String): Set<String> {
        // Adds each delta to the product's effective order stock and saves it through
        // ProductRepository.updateProduct with default arguments. Callers pass negatives to
        // reserve and positives to release. Zero deltas and unknown products are skipped. The
        // returned set keeps input order and lists only products actually written.
        if (adjustments.isEmpty()) return emptySet()
        val affectedProductIds = linkedSetOf<String>()

        adjustments.forEach { (productId, delta) ->
            if (delta == 0) return@forEach
            // The product is read fresh for each pair, so a product listed twice gets both deltas
            // applied one after the other.
            val product = ProductRepository.getProductById(productId) ?: return@forEach
            val now = System.currentTimeMillis()
            val updated = product.copy(
                updatedAt = now,
                orderStock = product.getEffectiveOrderStock() + delta
            )
            ProductRepository.updateProduct(updated)
            affectedProductIds.add(productId)
            Log.i("OrderRepository", "★★★ 开单库存修正: ${product.name}, delta=${delta}, 新开单库存=${updated.orderStock}, 原因=$reason")
        }

        return affectedProductIds
    }

    private fun reconcileOrderReservationForUpdatedOrder(
        previousOrder: Order,
        updatedOrder: Order
    ): Set<String> {
        // delta = old pending reservation − new. Example: P's pending goes from 5 to 8 → −3,
        // lowering P's order stock by 3; 8 to 5 → +3 back.
        val previousImpactMap = buildPendingOrderReservationImpactMap(previousOrder)
        val newImpactMap = buildPendingOrderReservationImpactMap(updatedOrder)
        val changedKeys = previousImpactMap.keys + newImpactMap.keys
        val adjustments = changedKeys.mapNotNull { productId ->
            val oldQty = previousImpactMap[productId] ?: 0
            val newQty = newImpactMap[productId] ?: 0
            val delta = oldQty - newQty
            if (delta != 0) productId to delta else null
        }

        return applyOrderStockAdjustments(
            adjustments = adjustments,
            reason = "编辑订单预占库存修正 - 订单${updatedOrder.orderNumber.ifBlank { updatedOrder.id }}"
        )
    }

    private fun syncProductsToCloud(productIds: Set<String>) {
        // Fire-and-forget on GlobalScope with Dispatchers.IO; the caller does not wait.
        if (productIds.isEmpty()) return
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Each product is re-read when the coroutine runs, so the push sends its latest stored
            // state; a product removed in the meantime is skipped.
            productIds.forEach { productId ->
                ProductRepository.getProductById(productId)?.let { latestProduct ->
                    ProductRepository.syncProductToCloud(latestProduct)
                }
            }
        }
    }
    
    
    // 更新订单；adjustInventory=true 时联动开单库存
    fun updateOrder(order: Order, syncToCloud: Boolean = true, adjustInventory: Boolean = true, recordOperations: Boolean = true) {
        // shopId/userId 为空时回退为当前店铺/用户
        val effectiveShopId = MerchantApplication.getCurrentShopId()
        val effectiveUserId = MerchantApplication.getCurrentUserId()
        var oldOrder: Order? = null
        val safeOrder: Order

        // Inside one lock it finds the old copy and stamps updatedAt. It also fills a blank shop
        // or user from the session and normalizes payments.
        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == order.id }
            oldOrder = _orders.getOrNull(index)
            safeOrder = order.copy(
                updatedAt = System.currentTimeMillis(),
                shopId = order.shopId.takeIf { !it.isNullOrBlank() } ?: effectiveShopId,
                userId = order.userId.takeIf { !it.isNullOrBlank() } ?: effectiveUserId
            ).let { normalizedOrder ->
                val finalOrder = normalizedOrder.withNormalizedPayments()
                // With recordOperations, OrderOperationLogbook records the change against the old
                // copy. Otherwise only the old and new log lists are merged, so no new entry is
                // written but earlier entries are not lost.
                if (recordOperations) {
                    OrderOperationLogbook.recordLocalChange(oldOrder, finalOrder)
                } else {
                    finalOrder.copy(
                        operationLogs = OrderOperationLogbook.merge(
                            oldOrder?.operationLogs.orEmpty(),
                            finalOrder.operationLogs
                        )
                    )
                }
            }
            // A known id is replaced in place. An unknown id is appended, and the stock step below
            // treats it as a new order.
            if (index != -1) {
                _orders[index] = safeOrder
            } else {
                println("OrderRepository: 订单 ${order.orderNumber} 不在内存中，执行添加操作")
                _orders.add(safeOrder)
                // Only the append path re-sorts; an in-place replace keeps its position even if
                // createdAt changed.
                if (_orders.size > 1) _orders.sortByDescending { it.createdAt }
            }
        }

        val affectedProductIds = linkedSetOf<String>()

        // Stock moves only for a live result. For an existing live order, delivered stock is
        // reconciled first, then the reservation. For a new order, its full reservation is taken.
        // If the old copy was already deleted, no branch matches and stock stays put. Deleting an
        // order through this path also skips stock, because deleteOrder does its own rollback.
        if (adjustInventory && !safeOrder.isDeleted) {
            val oldOrderSnapshot = oldOrder

            when {
                oldOrderSnapshot != null && !oldOrderSnapshot.isDeleted -> {
                    affectedProductIds += reconcileInventoryForUpdatedOrder(oldOrderSnapshot, safeOrder)
                    affectedProductIds += reconcileOrderReservationForUpdatedOrder(oldOrderSnapshot, safeOrder)
                }
                oldOrderSnapshot == null -> {
                    // 新增订单：预占开单库存
                    affectedProductIds += applyOrderStockAdjustments(
                        adjustments = buildOrderReservationImpactMap(safeOrder).map { (productId, qty) ->
                            productId to -qty
                        },
                        reason = "新增订单预占库存 - 订单${safeOrder.orderNumber.ifBlank { safeOrder.id }}"
                    )
                }
            }
        }

        // 未删除的订单同步配送单运行时状态
        if (!safeOrder.isDeleted) {
            // Runs for every live update, even with adjustInventory false, with the old copy (null
            // when new) so DeliveryRepository can compare.
            DeliveryRepository.syncRuntimeStateForOrder(safeOrder, oldOrder)
        }

        // The local change is saved before any background upload starts.
        saveData()
        
        if (syncToCloud) {
            Log.d("OrderRepository", "★★★ 准备同步订单到云端: ${safeOrder.orderNumber}, 批次数: ${safeOrder.deliveryBatches.size}")
            // The upload is launched on GlobalScope and the method returns before it completes;
            // upload failures do not reach the caller.
            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                orderRepositoryUpdateOrder4(safeOrder)
            }
            Log.d("OrderRepository", "★★★ 协程启动命令已发出")
        }

        // Products touched by either reconciliation are pushed even when syncToCloud is false.
        syncProductsToCloud(affectedProductIds)
    }
    
    // 原子化更新订单的配送批次（Atomic batch update for order)
    fun updateOrderBatches(orderId: String, batches: List<DeliveryBatch>) {
        // Replaces the batch list wholesale through updateOrder: stock reconciliation runs, but
        // the order is not uploaded. A deleted or unknown id returns with no change.
        val order = getOrderById(orderId) ?: return
        println("OrderRepository: 已原子化更新订单 ${order.orderNumber} 的批次，数量: ${batches.size}")
        // 使用全新更新批次的操作
        updateOrder(order.copy(deliveryBatches = batches), syncToCloud = false)
    }
    
    /**
     * 仅用于从云端同步时更新本地缓存，不会触发云端同步
     */
    fun updateOrderFromSync(order: Order) {
        // Stores the order exactly as given, with no normalization, stamping, stock change or
        // upload, then saves. Appended entries are not sorted here.
        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == order.id }
            if (index != -1) {
                _orders[index] = order
            } else {
                _orders.add(order)
            }
        }
        saveData()
    }



    /**
     * Syncs one order object (usually from cloud) into local list.
     * - Supports insert when local order does not exist.
     * - Merges batches with deleted-batch tombstones.
     * - Keeps the newer base fields and merges payments, snapshots, logs and return records.
     */
    fun mergeOrderWithCloud(cloudOrder: Order) {
        // Runs entirely under the list lock and adjusts no stock on any path. A cloud copy that
        // arrives live for an id in the deleted set is forced back to a tombstone. A copy matching
        // a local entry is merged field by field, or resolved as deleted. An unknown id is
        // inserted after its deleted batches are removed.
        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == cloudOrder.id }

            // 历史上已删除的订单：保留删除墓碑，不让云端数据复活
            if (!cloudOrder.isDeleted && isOrderDeleted(cloudOrder.id)) {
                // Local content is preferred as the tombstone body; the cloud copy is used only
                // when no local entry exists.
                val localOrder = if (index >= 0) _orders[index] else null
                val now = System.currentTimeMillis()
                // The tombstone's updatedAt must beat both copies: max(now, local time, cloud time
                // + 1). Example: cloud 2000, local 1500, now 1800 → 2001, so the tombstone wins
                // later comparisons against that cloud copy.
                val latestObservedUpdate = maxOf(
                    localOrder?.updatedAt ?: localOrder?.createdAt ?: 0L,
                    (cloudOrder.updatedAt ?: cloudOrder.createdAt) + 1
                )
                val resurrectionTimestamp = maxOf(
                    now,
                    latestObservedUpdate
                )
                // Batches are cleared, a missing shop or user is filled in, and the result is both
                // stored and uploaded as a deleted order.
                val baseOrder = localOrder ?: cloudOrder
                val resurrectedOrder = baseOrder.copy(
                    updatedAt = resurrectionTimestamp,
                    deliveryBatches = emptyList(),
                    shopId = localOrder?.shopId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.shopId
                        ?: MerchantApplication.getCurrentShopId(),
                    userId = localOrder?.userId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.userId
                        ?: MerchantApplication.getCurrentUserId(),
                    isDeleted = true
                )
                if (index >= 0) {
                    _orders[index] = resurrectedOrder
                } else {
                    _orders.add(resurrectedOrder)
                }
                println("OrderRepository: 阻止历史删除订单复活 ${cloudOrder.orderNumber} (ID: ${cloudOrder.id})")
                syncRecoveredTombstone(resurrectedOrder)
                return
            }

            // A deleted cloud copy adds its id to the deleted set, and writes both stores, before
            // any merging.
            if (cloudOrder.isDeleted) {
                markOrderAsDeleted(cloudOrder.id)
            }

            // Each side's timestamp is updatedAt, falling back to createdAt. Strictly greater
            // means local is newer; ties go to the cloud.
            if (index != -1) {
                val local = _orders[index]

                // 权威性检查 - 选择updatedAt或createdAt更新的版本
                val localTimestamp = local.updatedAt ?: local.createdAt
                val cloudTimestamp = cloudOrder.updatedAt ?: cloudOrder.createdAt

                println("OrderRepository: ★★★ 合并订单 ${cloudOrder.orderNumber}")
                println("OrderRepository:   本地时间: $localTimestamp, 批次: ${local.deliveryBatches.size}个")
                println("OrderRepository:   云端时间: $cloudTimestamp, 批次: ${cloudOrder.deliveryBatches.size}个")

                // 任一侧处于删除状态时保持删除；双方都已删除时以较新的一侧为准。
                // 非删除场景下保持原有权威逻辑。
                val useMerge = !cloudOrder.isDeleted && !local.isDeleted

                // Both copies are live, so they are merged; if either side is deleted, the else
                // branch keeps the deletion.
                if (useMerge) {
                    // 使用两者的基础字段，选用较新的一份
                    // 扩展：合并配送批次（按批次ID去重，不同设备都可追加）
                    val localBatchesById = local.deliveryBatches.associateBy { it.id }
                    val cloudBatchesById = cloudOrder.deliveryBatches.associateBy { it.id }

                    // 获取所有批次ID的并集，跳过已删除的批次
                    val unionBatches = mutableListOf<com.caldaria.merchant.data.model.DeliveryBatch>()
                    for ((id, cb) in cloudBatchesById) {
                        if (DeliveryRepository.isDeletedBatch(id)) {
                            println("OrderRepository:   批次 $id: 已删除，忽略云端恢复")
                            continue
                        }
                        val lb = localBatchesById[id]
                        if (lb != null) {
                            // 合并凭证（去重）
                            val mergedProofs = (lb.deliveryProofs + cb.deliveryProofs).distinctBy { it.id }
                            val mergedBatch = cb.copy(deliveryProofs = mergedProofs)
                            unionBatches.add(mergedBatch)
                            println("OrderRepository:   批次 $id: 合并(云端状态=${cb.deliveryStatus}, 凭证=${mergedProofs.size})")
                        } else {
                            unionBatches.add(cb)
                            println("OrderRepository:   批次 $id: 云端新增")
                        }
                    }
                    for ((id, lb) in localBatchesById) {
                        if (DeliveryRepository.isDeletedBatch(id)) {
                            println("OrderRepository:   批次 $id: 已删除，忽略本地恢复")
                            continue
                        }
                        if (!cloudBatchesById.containsKey(id)) {
                            if (localTimestamp > cloudTimestamp) {
                                unionBatches.add(lb)
                                println("OrderRepository:   批次 $id: 本地新建(未同步)")
                            } else {
                                println("OrderRepository:   批次 $id: 已在其他设备删除，移除")
                            }
                        }
                    }

                    // 合并退货和加购记录，以较新的一侧为权威
                    val mergedReturnRecords = if (localTimestamp > cloudTimestamp) {
                        // Return records come from the newer side only, with proofs merged for
                        // records the older side shares; records only on the older side are
                        // dropped.
                        mergeReturnRecordsWithAuthority(local.returnRecords, cloudOrder.returnRecords)
                    } else {
                        mergeReturnRecordsWithAuthority(cloudOrder.returnRecords, local.returnRecords)
                    }
                    // Restock records and paper receipts are taken whole from the newer side, with
                    // no per-record merge.
                    val mergedRestockRecords = if (localTimestamp > cloudTimestamp) local.restockRecords else cloudOrder.restockRecords
                    val mergedPaperReceipts = if (localTimestamp > cloudTimestamp) local.paperReceipts else cloudOrder.paperReceipts

                    println("OrderRepository:   扩展数据：${if(localTimestamp > cloudTimestamp) "本地较新，以本地为准" else "云端较新，以云端为准"}。退货${mergedReturnRecords.size}条，加购${mergedRestockRecords.size}条，票据${mergedPaperReceipts.size}条")

                    // Base fields come from the newer copy. Payments, snapshots and operation logs
                    // are merged from both regardless of age. Local non-blank shop and user are
                    // kept over the cloud's.
                    val merged = run {
                        val base = if (localTimestamp > cloudTimestamp) local else cloudOrder
                        base.copy(
                            deliveryBatches = unionBatches.distinctBy { it.id },
                            paymentRecords = mergePaymentRecords(local.paymentRecords, cloudOrder.paymentRecords),
                            returnRecords = mergedReturnRecords,
                            restockRecords = mergedRestockRecords,
                            paperReceipts = mergedPaperReceipts,
                            snapshots = mergeOrderSnapshots(local.snapshots, cloudOrder.snapshots),
                            operationLogs = OrderOperationLogbook.merge(local.operationLogs, cloudOrder.operationLogs),
                            shopId = local.shopId?.takeIf { it.isNotBlank() }
                                ?: cloudOrder.shopId
                                ?: MerchantApplication.getCurrentShopId(),
                            userId = local.userId?.takeIf { it.isNotBlank() }
                                ?: cloudOrder.userId
                                ?: MerchantApplication.getCurrentUserId()
                        ).withNormalizedPayments()
                    }

                    _orders[index] = merged
                    println("OrderRepository: ★★★ 合并完成 ${cloudOrder.orderNumber}，最终批次数: ${merged.deliveryBatches.size}")
                } else {
                    // 任一侧已删除：保留删除状态并清空配送批次
                    val shopIdToUse = local.shopId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.shopId
                        ?: MerchantApplication.getCurrentShopId()
                    val userIdToUse = local.userId?.takeIf { it.isNotBlank() }
                        ?: cloudOrder.userId
                        ?: MerchantApplication.getCurrentUserId()
                    // Both deleted: the newer wins, cloud on ties. One deleted: the deleted copy
                    // wins. The winner is forced deleted with no batches, and its id joins the
                    // deleted set.
                    val winner = when {
                        cloudOrder.isDeleted && local.isDeleted -> if (cloudTimestamp >= localTimestamp) cloudOrder else local
                        cloudOrder.isDeleted -> cloudOrder
                        else -> local
                    }
                    val fixed = winner.copy(
                        deliveryBatches = emptyList(),
                        shopId = shopIdToUse,
                        userId = userIdToUse,
                        isDeleted = true
                    )
                    OrderRepository.markOrderAsDeleted(fixed.id)
                    _orders[index] = fixed
                    // 只有"本地已删除、云端未删除"才需要把墓碑同步上云。
                    // 若当前 winner 是云端，无需再次同步。
                    if (local.isDeleted && !cloudOrder.isDeleted) {
                        // Uploads only when local was deleted and the cloud copy was live; a
                        // deleted cloud winner needs no upload.
                        syncRecoveredTombstone(fixed)
                    }
                    println("OrderRepository: ★★★ 合并完成 ${cloudOrder.orderNumber}，删除状态=${fixed.isDeleted}")
                }
            } else {
                // 对于新订单，也需要过滤可能存在的已删除批次ID，避免"复活"
                val shopIdToUse = MerchantApplication.getCurrentShopId()
                // For a new id, a blank shop or user on the cloud copy is filled from the session.
                val userIdToUse = MerchantApplication.getCurrentUserId()
                // Batches already deleted locally are removed so a fresh insert cannot revive
                // them.
                val filteredCloudBatches =
                    DeliveryRepository.withoutDeletedBatches(cloudOrder.deliveryBatches)
                val merged = cloudOrder.copy(
                    deliveryBatches = filteredCloudBatches,
                    shopId = cloudOrder.shopId?.takeIf { it.isNotBlank() } ?: shopIdToUse,
                    userId = cloudOrder.userId?.takeIf { it.isNotBlank() } ?: userIdToUse
                ).withNormalizedPayments()
                // The insert is followed by a newest-first sort; a cloud copy that is already
                // deleted is inserted as well and acts as a tombstone.
                _orders.add(merged)
                _orders.sortByDescending { it.createdAt }
            }
        }
    }

    /**
     * Called from inside mergeOrderWithCloud's lock; launching the coroutine does not wait, so the
     * lock is not held during the upload.
     */
    private fun syncRecoveredTombstone(order: Order) {
        // Fire-and-forget: the caller does not wait for the upload, and failures are only logged.
        GlobalScope.launch(Dispatchers.IO) {
            orderRepositorySyncRecoveredTombstone1(order)
        }
    }

    /**
     * Keeps exactly the authority side's records, in their order. For ids also on the other side,
     * only proofs are unioned by id, authority proofs first. Example: authority [R1, R2], other
     * [R2, R3] → R1, and R2 with merged proofs; R3 is dropped.
     */
    private fun mergeReturnRecordsWithAuthority(
        authorityRecords: List<com.caldaria.merchant.data.model.ReturnRecord>,
        otherRecords: List<com.caldaria.merchant.data.model.ReturnRecord>
    ): List<com.caldaria.merchant.data.model.ReturnRecord> {
        // 创建一个映射，方便查找
        val otherRecordsMap = otherRecords.associateBy { it.id }

        return authorityRecords.map { authRecord ->
            // 在另一方的记录中查找相同的记录
            val otherRecord = otherRecordsMap[authRecord.id]

            // 如果在另一方中找到相同记录，合并凭证
            if (otherRecord != null) {
                // 合并凭证（去重）
                val mergedProofs = (authRecord.proofs + otherRecord.proofs).distinctBy { it.id }
                authRecord.copy(proofs = mergedProofs)
            } else {
                // 权威方有此记录，而其他方没有
                authRecord
            }
        }
    }

    /**
     * Makes no stock change and returns 0. Returns are already netted into
     * buildOrderStockImpactMap, which deleteOrder passes to the rollback plan. It only logs when
     * the order has return records.
     */
    private fun rollbackReturnInboundForDeletedOrder(order: Order): Int {
        if (order.returnRecords.isNotEmpty()) {
            Log.d("OrderRepository", "★ 删除订单时退货数量已并入净回滚计算，跳过单独反向扣减退货库存")
        }
        return 0
    }


    

    /**
     * A simpler resolver: the matching item's productId even if that product no longer exists,
     * else the suffix of an extra_ id, else null.
     */
    private fun resolveReturnProductId(order: Order, orderItemId: String): String? {
        val node = order.items.firstOrNull { it.id == orderItemId }
        if (node != null && !node.productId.isNullOrBlank()) {
            return node.productId
        }
        if (orderItemId.startsWith("extra_")) {
            val derivedProductId = orderItemId.substringAfterLast('_')
            if (derivedProductId.isNotBlank() && derivedProductId != orderItemId) {
                return derivedProductId
            }
        }
        return null
    }

    /**
     * Soft-deletes one order while holding the list lock through every step. It first checks that
     * every product the order touched still exists, returning false otherwise. It then builds a
     * rollback plan, cancels linked ERP outbound bills, removes StockOut rows, applies the
     * rollback, removes batches and releases the reservation. Finally it marks the order deleted,
     * saves and uploads in the background. An unknown id returns false without side effects.
     */
    fun deleteOrder(id: String): Boolean {
        synchronized(_orders) {
            val index = _orders.indexOfFirst { it.id == id }
            if (index >= 0) {
                val order = _orders[index]
                android.util.Log.i("OrderRepository", "========== 开始软删除订单 ==========")
                android.util.Log.i("OrderRepository", "订单ID: ${order.id}, 订单号: ${order.orderNumber}")

                // 【步骤1】获取订单的配送批次，并查询所有关联库存变动
                val resolvedDeliveryBatches = DeliveryRepository.getDeliveryBatchesByOrderId(order.id)
                // When DeliveryRepository knows batches for the order, they replace the embedded
                // list for every rollback calculation below.
                val orderForRollback = if (resolvedDeliveryBatches.isNotEmpty()) {
                    order.copy(deliveryBatches = resolvedDeliveryBatches)
                } else {
                    order
                }
                val associatedBatchIds = orderForRollback.deliveryBatches.map { it.id }.toSet()
                
                // Ledger rows tied to the order by id, number or one of its batch ids.
                val linkedRecords = StockRepository.getRecordsLinkedToOrder(
                    orderId = order.id,
                    orderNumber = order.orderNumber,
                    relatedBatchIds = associatedBatchIds
                )
                
                // 取同店铺或未标明店铺的库存记录
                val currentProductRecords = StockRepository.getAllRecordsUnfiltered()
                    .filter { record ->
                        // 只要同属一个店铺就允许处理，不限制创建人
                        val sameShopId = order.shopId
                            .takeIf { !it.isNullOrBlank() }
                            ?.let { oid -> record.shopId.isNullOrBlank() || record.shopId == oid }
                            ?: true
                        sameShopId
                    }

                // Net delivered-minus-returned impact; the rollback plan uses it as the fallback
                // where ledger rows do not cover a product.
                val orderStockImpactMap = buildOrderStockImpactMap(orderForRollback)
                // Current stock per product id; it serves as the existence check below and as
                // input to the plan.
                val productSnapshotMap = com.caldaria.merchant.data.repository.ProductRepository
                    .getAllProducts()
                    .associate { item -> item.id to item.stock }
                val impactedProductIds = (
                    linkedRecords.map { item -> item.productId }
                    + orderStockImpactMap.keys
                ).toSet()
                // 关联商品在当前商品列表中找不到时阻止删除
                val missingSkuProductIds = impactedProductIds.filter { productId ->
                    !productSnapshotMap.containsKey(productId)
                }
                // A product from the linked rows or the impact map that is missing from the
                // product list stops the deletion. No ERP call, stock change or state change has
                // happened at that point. If nothing is missing, the rollback plan is built from
                // the linked rows, same-shop rows, the impact map and current stock.
                if (missingSkuProductIds.isNotEmpty()) {
                    android.util.Log.e(
                        "OrderRepository",
                        "订单删除已阻止：库存关联商品无法解析，orderId=${order.id}, productIds=$missingSkuProductIds"
                    )
                    return false
                }

                // 【步骤2】生成各商品的库存回滚计划
                val rollbackPlans = buildOrderInventoryRollbackPlans(
                    linkedRecords = linkedRecords,
                    allRecords = currentProductRecords,
                    fallbackRollbackDeltas = orderStockImpactMap,
                    currentStockByProductId = productSnapshotMap
                )
                
                // ═══ ERP 单据自动回滚（订单软删除时联动作废出库单） ═══
                try {
                    // ERP failures are logged and deletion continues; a count of zero only logs a
                    // warning.
                    val cancelledCount = ErpIntegration
                        .cancelOutboundBillsForOrder(order.id, order.orderNumber)
                    if (cancelledCount > 0) {
                        android.util.Log.i("OrderRepository",
                            "★★★ ERP 自动回滚成功: orderId=${order.id}, 取消了 $cancelledCount 个出库单")
                    } else {
                        android.util.Log.w("OrderRepository",
                            "★★★ ERP 无需回滚: orderId=${order.id}（未找到关联出库单）")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("OrderRepository",
                        "ERP 自动回滚异常", e)
                    // 异常不阻塞删除流程
                }
                
                // 【步骤3】清理该订单相关的旧的 StockOut 记录（防止残留）
                val cleanedStockOut = com.caldaria.merchant.data.repository.StockOutRepository
                    .deleteRecordsByOrderId(order.id, associatedBatchIds)
                // StockOut rows for the order id and its batch ids are deleted before the rollback
                // is applied.
                android.util.Log.i("OrderRepository", "✅ 清理旧出库记录: ${cleanedStockOut}条")

                // 【步骤4】按回滚计划恢复商品库存
                val rolledBackProducts = SimpleStockManager.applyOrderDeletionRollback(
                    order = orderForRollback,
                    plans = rollbackPlans
                )
                // The rollback plans decide which products get stock back and by how much.
                android.util.Log.i("OrderRepository", "✅ 回滚订单库存: ${rolledBackProducts}种商品")
                
                // 【步骤5】回滚该订单的退货入库（按净额合并处理）
                val netReturnedProducts = rollbackReturnInboundForDeletedOrder(order)
                // Always logs 0, because returns are already inside the rollback plan.
                android.util.Log.i("OrderRepository", "✅ 退货净额已合并处理: ${netReturnedProducts}条")
                
                // 【步骤6】清除配送批次
                DeliveryRepository.removeDeliveryBatchesByOrderId(order.id)
                android.util.Log.i("OrderRepository", "✅ 清理配送批次")

                val syncedProductIds = mutableSetOf<String>()
                // Products from the rollback plans are pushed even when the rollback wrote none of
                // them.
                syncedProductIds += rollbackPlans.map { item -> item.productId }
                // The reservation is computed on the copy with resolved batches, the same copy
                // used for the rollback.
                val reservationImpactMap = buildOrderReservationImpactMap(orderForRollback)
                // The positive reservation map is added back, mirroring the negation in addOrder.
                // Example: 3 units of P reserved → P's order stock +3.
                syncedProductIds += applyOrderStockAdjustments(
                    reservationImpactMap.entries.map { it.key to it.value },
                    "删除订单回滚预占库存 - 订单${orderForRollback.orderNumber.ifBlank { orderForRollback.id }}"
                )

                // 【步骤7】软删除：标记 isDeleted = true，保留数据不物理删除
                val emptyBatches2 = emptyList<DeliveryBatch>()
                // The stored copy keeps items and records but has no batches. Its updatedAt is the
                // deletion time, which mergeOrderWithCloud compares against later cloud copies.
                val order2 = order.copy(
                    isDeleted = true,
                    updatedAt = System.currentTimeMillis(),
                    deliveryBatches = emptyBatches2
                )
                _orders[index] = order2
                markOrderAsDeleted(order.id)
                // saveData locks the same list again, which the reentrant monitor allows while it
                // is held here.
                saveData()
                // 后台异步处理删除后的后续操作，不阻塞本地删除
                kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    // The tombstone is uploaded in the background; the method returns true without
                    // waiting.
                    syncDeletedOrder(order2)
                }
                syncProductsToCloud(syncedProductIds)
                android.util.Log.i("OrderRepository", "✅ 订单软删除完成")
                android.util.Log.i("OrderRepository", "========== 删除订单完成 ==========")
                return true
            } else {
                android.util.Log.w("OrderRepository", "⚠️ 订单不存在: $id")
                return false
            }
        }
    }

    fun updateOrderStatus(id: String, status: OrderStatus): Boolean {
        // getOrderById returns null for deleted orders, so they give false. A disk-only order is
        // loaded into memory first.
        val order = getOrderById(id) ?: return false
        
        // 使用 copy() 保持其余字段不变
        val updatedOrder = order.copy(status = status)
        // Default arguments: stamped, logged, stock reconciled and uploaded.
        updateOrder(updatedOrder)
        return true
    }

    
    /**
     * 保存数据到存储
     */
    private fun saveData() {
        // Snapshots the list under the lock, writes it through SharedPrefsHelper, then bumps
        // dataVersion. A missing application instance or any exception returns without writing.
        try {
            val app = com.caldaria.merchant.CaldaRiaApp.getInstance()
            if (app == null) {
                println("OrderRepository: ★★★ saveData 失败：Application为空")
                return
            }
            val allOrders = synchronized(_orders) { _orders.toList() }
            // An empty list is not written when the stored orders_data text is longer than 10
            // characters. In that case dataVersion is not bumped either. A stored value of 10
            // characters or less, or none, lets the empty list through.
            if (allOrders.isEmpty()) {
                val stored = app.getSharedPreferences("caldaria_merchant_prefs", android.content.Context.MODE_PRIVATE)
                    .getString("orders_data", null)
                if (stored != null && stored.length > 10) {
                    println("OrderRepository: 内存为空但磁盘有数据，拒绝保存以保护数据")
                    return
                }
            }
            SharedPrefsHelper.saveOrders(allOrders)
            _dataVersion.value = System.currentTimeMillis()
            println("OrderRepository: ★★★ 订单数据保存指令已发出，数量: ${allOrders.size}")
        } catch (e: Exception) {
            println("OrderRepository: ★★★ 保存订单数据失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 清空所有订单数据
     */
    fun clearAllOrders() {
        // Empties memory only. Nothing is written, the deleted-id set is untouched, and a later
        // empty saveData is refused while stored data passes the guard.
        println("OrderRepository: 清空所有订单数据")
        _orders.clear()
        _dataVersion.value = System.currentTimeMillis()
    }

    /**
     * Replaces one shop's orders with the given list; a blank shopId replaces everything. Incoming
     * orders are normalized and stripped of deleted batches, sorted newest-first and de-duplicated
     * by id. The result is written straight through SharedPrefsHelper, bypassing saveData's
     * empty-list guard, and dataVersion is bumped.
     */
    fun replaceOrdersForShop(shopId: String?, orders: List<Order>, reconcileInventory: Boolean = true) {
        synchronized(_orders) {
            val normalizedOrders = orders
                .map { order -> DeliveryRepository.stripDeletedBatches(order.withNormalizedPayments()) }
                .sortedByDescending { item -> item.createdAt }
                .distinctBy { item -> item.id }

            if (shopId.isNullOrBlank()) {
                _orders.clear()
                _orders.addAll(normalizedOrders)
            } else {
                // Orders with a different or missing shop id are kept, so local orders without a
                // shop survive the replacement.
                val others = _orders.filter { order -> order.shopId != shopId }
                _orders.clear()
                // If an incoming id matches a kept one, the copy with the larger createdAt wins.
                _orders.addAll((others + normalizedOrders)
                    .sortedByDescending { item -> item.createdAt }
                    .distinctBy { item -> item.id })
            }
        }
        SharedPrefsHelper.saveOrders(synchronized(_orders) { _orders.toList() }.map { it.withNormalizedPayments() })
        _dataVersion.value = System.currentTimeMillis()
        // Order stock is recalculated without a cloud push; a count above zero is logged.
        if (reconcileInventory) {
            val reconciledCount = reconcileHistoricalOrderInventory(syncToCloud = false)
            if (reconciledCount > 0) {
                android.util.Log.i(
                    "OrderRepository",
                    "★★★ 店铺订单替换后已重算 $reconciledCount 个商品的开单库存"
                )
            }
        }
    }

    fun clearOrdersForShop(shopId: String?): Int {
        // The result is the drop in list size. With a blank shopId that is the whole list, and the
        // empty result is written to storage.
        val beforeCount = synchronized(_orders) { _orders.size }
        // Stock is not recalculated for a clear.
        replaceOrdersForShop(shopId, emptyList(), reconcileInventory = false)
        val afterCount = synchronized(_orders) { _orders.size }
        return beforeCount - afterCount
    }

    /**
     * 将订单加载到内存（已存在则替换）
     */
    fun loadToMemory(order: Order) {
        // Inserts or replaces one order without saving or bumping dataVersion; notifyLoadComplete
        // does the bump after such loads.
        val sanitizedOrder = order.withNormalizedPayments()
        val idx = _orders.indexOfFirst { it.id == order.id }
        if (idx >= 0) {
            _orders[idx] = sanitizedOrder
        } else {
            _orders.add(sanitizedOrder)
        }
        println("OrderRepository: 加载订单到内存: ${order.orderNumber} (userId: ${order.userId})")
    }

    /**
     * 批量加载完成后触发数据版本号更新
     */
    fun notifyLoadComplete() {
        // Only bumps the version; nothing is saved here.
        println("OrderRepository: 批量加载完成，订单总数: ${_orders.size}")
        _dataVersion.value = System.currentTimeMillis()
    }

    /**
     * Reads the raw list: no shop or user filter, deleted orders included, and payments not
     * normalized.
     */
    fun getOrdersByStatus(status: OrderStatus): List<Order> {
        return _orders.filter { it.status == status }
            .sortedByDescending { it.createdAt }
    }
    

    /**
     * Outcome of an order update: the updated order with its snapshot, a refusal for lack of
     * rights, or a missing order.
     */
    sealed class OrderUpdateResult {
        data class UpdatedOrder(val order: Order, val snapshot: OrderSnapshot) : OrderUpdateResult()
        data object Unauthorized : OrderUpdateResult()
        data object NotFound : OrderUpdateResult()
    }

    /**
     * Per-order outcome of a payment-status backfill: a change between two PaymentStatus values,
     * or a skip with a reason text.
     */
    sealed class PaymentBackfillResult {
        data class Updated(
            val orderId: String,
            val fromStatus: PaymentStatus,
            val toStatus: PaymentStatus,
        ) : PaymentBackfillResult()

        data class Skipped(val orderId: String, val reason: String) : PaymentBackfillResult()
    }
    
    
    
    
    
    /**
     * Raw list: every shop and user, deleted orders included, in list order.
     */
    fun getOrdersByPaymentStatus(paymentStatus: PaymentStatus): List<Order> {
        return _orders.filter { it.paymentStatus == paymentStatus }
    }
    
    /**
     * Leaves out orders flagged legacyEmptyDocument, but keeps deleted ones.
     */
    fun getNonlegacyOrders(): List<Order> {
        return _orders.filter { !it.legacyEmptyDocument }
    }

    /**
     * Leaves out deleted orders but keeps every shop and user.
     */
    fun getActiveOrders(): List<Order> {
        return _orders.filter { !it.isDeleted }
    }
    
    /**
     * Both filters together; still not limited to the current shop or user.
     */
    fun getVisibleOrders(): List<Order> {
        return _orders.filter { !it.isDeleted && !it.legacyEmptyDocument }
    }
    
    /**
     * First match in list order. Deleted orders can match, and number uniqueness is not checked.
     */
    fun getOrderByNumber(orderNumber: String): Order? {
        return _orders.find { it.orderNumber == orderNumber }
    }
    
    
    
    /**
     * Unknown ids are ignored. The change goes through updateOrder with default arguments, so it
     * is stamped, logged, reconciled and uploaded.
     */
    fun updatePaymentStatus(orderId: String, newPaymentStatus: PaymentStatus) {
        val order = _orders.find { it.id == orderId }
        if (order != null) {
            val updatedOrder = order.copy(paymentStatus = newPaymentStatus)
            updateOrder(updatedOrder)
        }
    }
    

    

    
    fun searchOrdersByCustomer(query: String): List<Order> {
        // A blank query returns the session-filtered list.
        if (query.isBlank()) return getAllOrders()
        
        // Any other query searches the raw list case-insensitively in customer name and order
        // number, so deleted and other-shop orders can appear.
        return _orders.filter { order ->
            order.customerName.contains(query, ignoreCase = true) ||
            order.orderNumber.contains(query, ignoreCase = true)
        }.sortedByDescending { order -> order.createdAt }
    }
    
    fun getOrdersByRegion(region: String?): List<Order> {
        // Null returns the session-filtered list; an empty string matches every address in the raw
        // list.
        if (region == null) return getAllOrders()
        
        return _orders.filter { order ->
            order.address.contains(region, ignoreCase = true)
        }.sortedByDescending { order -> order.createdAt }
    }
    
    /**
     * 根据客户ID获取订单
     * @param customerId 客户ID
     * @return 关联该客户ID的订单列表
     */
    fun getOrdersByCustomerId(customerId: String): List<Order> {
        // Matches visible orders by customerId. Only when none match does it fall back to exact
        // matches on that customer's current name. An unknown customer id gives the empty list.
        println("OrderRepository: 尝试获取客户ID为 $customerId 的订单")
        
        // 获取所有订单
        val allOrders = getAllOrders()
        
        // 首先匹配customerId字段
        val matchedOrders = allOrders.filter { it.customerId == customerId }
        
        // 如果匹配到订单，排序后返回
        if (matchedOrders.isNotEmpty()) {
            println("OrderRepository: 找到 ${matchedOrders.size} 个匹配客户ID的订单")
            return matchedOrders.sortedByDescending { order -> order.createdAt }
        }
        
        // 如果没有匹配到订单，尝试通过客户名称查找
        val customer = CustomerRepository.getCustomerById(customerId)
        if (customer != null) {
            println("OrderRepository: 未找到客户ID的订单，尝试使用客户名称 ${customer.name} 匹配")
            
            // 使用客户名称查找订单
            val nameFilteredOrders = allOrders.filter { it.customerName == customer.name }
            
            return nameFilteredOrders.sortedByDescending { order -> order.createdAt }
        }
        
        println("OrderRepository: 无法找到ID为 $customerId 的客户")
        return matchedOrders
    }
    
    /**
     * 将订单列表导出为JSON字符串
     */
    fun exportOrdersToJson(orders: List<Order> = getAllOrders()): String {
        // Writes each order with its items, batches, proofs, receipts, returns, restocks,
        // payments, snapshots and logs, under the keys importOrdersFromJson reads back. Optional
        // fields become JSON null; shop and user are left out when blank. The default argument
        // exports only getAllOrders: the session's live orders.
        val jsonArray = org.json.JSONArray()
        
        orders.forEach { order ->
            val orderObject = org.json.JSONObject().apply {
                put("id", order.id)
                put("orderNumber", order.orderNumber)
                put("customerId", order.customerId)
                put("customerName", order.customerName)
                put("customerPhone", order.customerPhone)
                put("storeName", order.storeName)
                put("address", order.address)
                put("totalAmount", order.totalAmount)
                put("payStatus", order.payStatus)
                put("paymentStatus", order.paymentStatus.name)
                put("paymentMethod", order.paymentMethod.name)
                put("status", order.status.name)
                put("createdAt", order.createdAt)
                order.updatedAt?.let { put("updatedAt", it) }
                put("paidAmount", order.paidAmount ?: 0.0)
                put("remarks", order.remarks ?: "")
                put("sourceSystem", order.sourceSystem ?: org.json.JSONObject.NULL)
                put("externalOrderNumber", order.externalOrderNumber ?: org.json.JSONObject.NULL)
                put("importBatchId", order.importBatchId ?: org.json.JSONObject.NULL)
                put("financialVerificationStatus", order.financialVerificationStatus ?: org.json.JSONObject.NULL)
                put("affectsInventory", order.affectsInventory)
                put("legacyEmptyDocument", order.legacyEmptyDocument)
                put("isDeleted", order.isDeleted)
                if (!order.shopId.isNullOrBlank()) put("shopId", order.shopId)
                if (!order.userId.isNullOrBlank()) put("userId", order.userId)
                
                // 订单项
                val itemsArray = org.json.JSONArray()
                order.items.forEach { item ->
                    val itemObject = org.json.JSONObject().apply {
                        put("id", item.id)
                        put("productId", item.productId)
                        put("productName", item.productName)
                        put("price", item.price)
                        put("quantity", item.quantity)
                        put("unit", item.unit)
                        put("subTotal", item.subTotal)
                        put("isTemporaryNonStock", item.isTemporaryNonStock)
                        put("specification", item.specification ?: org.json.JSONObject.NULL)
                        put("manufacturer", item.manufacturer ?: org.json.JSONObject.NULL)
                        put("applicationScope", item.applicationScope ?: org.json.JSONObject.NULL)
                        put("sourceRowNumber", item.sourceRowNumber ?: org.json.JSONObject.NULL)
                    }
                    itemsArray.put(itemObject)
                }
                put("items", itemsArray)
                
                // 发货批次
                val batchesArray = org.json.JSONArray()
                order.deliveryBatches.forEach { batch ->
                    val batchObject = org.json.JSONObject().apply {
                        put("id", batch.id)
                        put("batchNumber", batch.batchNumber)
                        put("orderId", batch.orderId)
                        put("deliveryStatus", batch.deliveryStatus.name)
                        put("deliveryPerson", batch.deliveryPerson)
                        // org.json's put with a null value removes the key, so an unset time
                        // leaves the key out instead of writing null.
                        put("deliveryTime", batch.deliveryTime?.toEpochMilli())
                        put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli())
                        put("remarks", batch.remarks)
                        put("deliveryRemarks", batch.deliveryRemarks)
                        put("taskId", batch.taskId ?: org.json.JSONObject.NULL)
                        put("signatureImageUrl", batch.signatureImageUrl)
                        put("signatureSignedAt", batch.signatureSignedAt)
                        put("signatureSignerName", batch.signatureSignerName)
                        put("signaturePhoneSuffix", batch.signaturePhoneSuffix)
                        put("signatureSource", batch.signatureSource)
                        put("warehouseId", batch.warehouseId ?: org.json.JSONObject.NULL)
                        put("warehouseName", batch.warehouseName ?: org.json.JSONObject.NULL)
                        put("assignedDriver", batch.assignedDriver)
                        put("vehicleNumber", batch.vehicleNumber)
                        put("creationTime", batch.creationTime.toEpochMilli())
                        put("destinationAddress", batch.destinationAddress)
                        put("customerName", batch.customerName)
                        put("customerPhone", batch.customerPhone)
                        
                        // 批次商品项
                        val batchItemsArray = org.json.JSONArray()
                        batch.items.forEach { item ->
                            val batchItemObject = org.json.JSONObject().apply {
                                put("id", item.id)
                                put("productId", item.productId)
                                put("productName", item.productName)
                                put("price", item.price)
                                put("quantity", item.quantity)
                                put("unit", item.unit)
                                put("subTotal", item.subTotal)
                                put("isTemporaryNonStock", item.isTemporaryNonStock)
                                put("specification", item.specification ?: org.json.JSONObject.NULL)
                                put("manufacturer", item.manufacturer ?: org.json.JSONObject.NULL)
                                put("applicationScope", item.applicationScope ?: org.json.JSONObject.NULL)
                                put("sourceRowNumber", item.sourceRowNumber ?: org.json.JSONObject.NULL)
                            }
                            batchItemsArray.put(batchItemObject)
                        }
                        put("items", batchItemsArray)
                        
                        // 配送凭证
                        val proofsArray = org.json.JSONArray()
                        batch.deliveryProofs.forEach { proof ->
                            val proofObject = org.json.JSONObject().apply {
                                put("id", proof.id)
                                put("batchId", proof.batchId)
                                put("photoUrl", proof.photoUrl)
                                put("uploadTime", proof.uploadTime)
                                put("location", proof.location)
                                put("note", proof.note)
                                put("type", proof.type ?: org.json.JSONObject.NULL)
                            }
                            proofsArray.put(proofObject)
                        }
                        put("deliveryProofs", proofsArray)
                    }
                    batchesArray.put(batchObject)
                }
                put("deliveryBatches", batchesArray)
                
                // 纸质凭证
                val receiptsArray = org.json.JSONArray()
                order.paperReceipts.forEach { receipt ->
                    val receiptObject = org.json.JSONObject().apply {
                        put("id", receipt.id)
                        put("photoUri", receipt.photoUri)
                        put("uploadDate", receipt.uploadDate)
                        put("description", receipt.description)
                        put("orderId", receipt.orderId)
                    }
                    receiptsArray.put(receiptObject)
                }
                put("paperReceipts", receiptsArray)

                val returnsArray = org.json.JSONArray()
                order.returnRecords.forEach { record ->
                    val recordObject = org.json.JSONObject().apply {
                        put("id", record.id)
                        put("orderId", record.orderId)
                        put("createdAt", record.createdAt)
                        put("remark", record.remark)
                        put("items", org.json.JSONArray().apply {
                            record.items.forEach { item ->
                                put(org.json.JSONObject().apply {
                                    put("orderItemId", item.orderItemId)
                                    put("productName", item.productName)
                                    put("quantity", item.quantity)
                                    put("unit", item.unit)
                                })
                            }
                        })
                        put("proofs", org.json.JSONArray().apply {
                            record.proofs.forEach { proof ->
                                put(org.json.JSONObject().apply {
                                    put("id", proof.id)
                                    put("photoUrl", proof.photoUrl)
                                    put("uploadTime", proof.uploadTime)
                                    put("note", proof.note)
                                })
                            }
                        })
                    }
                    returnsArray.put(recordObject)
                }
                put("returnRecords", returnsArray)

                val restocksArray = org.json.JSONArray()
                order.restockRecords.forEach { record ->
                    val restockObject = org.json.JSONObject().apply {
                        put("id", record.id)
                        put("orderId", record.orderId)
                        put("createdAt", record.createdAt)
                        put("items", org.json.JSONArray().apply {
                            record.items.forEach { item ->
                                put(org.json.JSONObject().apply {
                                    put("orderItemId", item.orderItemId)
                                    put("productName", item.productName)
                                    put("quantity", item.quantity)
                                    put("unit", item.unit)
                                    put("price", item.price)
                                })
                            }
                        })
                    }
                    restocksArray.put(restockObject)
                }
                put("restockRecords", restocksArray)

                val paymentsArray = org.json.JSONArray()
                // Payments are exported in normalized form, not as stored.
                order.withNormalizedPayments().paymentRecords.forEach { record ->
                    val paymentObject = org.json.JSONObject().apply {
                        put("id", record.id)
                        put("orderId", record.orderId)
                        put("type", record.type.name)
                        put("amount", record.amount)
                        put("paymentMethod", record.paymentMethod.name)
                        put("occurredAt", record.occurredAt)
                        put("note", record.note)
                        put("proofUrl", record.proofUrl ?: org.json.JSONObject.NULL)
                        put("operatorId", record.operatorId)
                        put("operatorName", record.operatorName)
                        put("createdAt", record.createdAt)
                        put("updatedAt", record.updatedAt)
                        put("isDeleted", record.isDeleted)
                    }
                    paymentsArray.put(paymentObject)
                }
                put("paymentRecords", paymentsArray)

                val snapshotsArray = org.json.JSONArray()
                // Snapshots are written oldest first, whatever their stored order.
                order.snapshots.sortedBy { it.createdAt }.forEach { snapshot ->
                    val snapshotObject = org.json.JSONObject().apply {
                        put("id", snapshot.id)
                        put("version", snapshot.version)
                        put("createdAt", snapshot.createdAt)
                        put("reason", snapshot.reason)
                        put("operatorName", snapshot.operatorName)
                        put("frozenOrderJson", snapshot.frozenOrderJson)
                        put("checksum", snapshot.checksum)
                    }
                    snapshotsArray.put(snapshotObject)
                }
                put("snapshots", snapshotsArray)
                put("operationLogs", order.operationLogs.toOrderOperationLogJsonArray())
            }
            jsonArray.put(orderObject)
        }
        
        // Indents two spaces per level.
        return jsonArray.toString(2) // 使用缩进美化输出
    }
    
    /**
     * 将订单导出到文件
     */
    fun exportOrdersToFile(context: Context, uri: Uri): Boolean {
        // Builds the JSON from the session's live orders through the default argument.
        return try {
            val jsonString = exportOrdersToJson()
            
            // A null stream from the content resolver shows a failure toast and returns false from
            // the run block.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use { writer ->
                    writer.write(jsonString)
                }
            } ?: run {
                Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show()
                return false
            }
            // Toasts are shown directly, so this needs a thread with a Looper.
            Toast.makeText(context, "订单数据导出成功", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }


    // Reads a JSON array of orders, together with their items, delivery batches, paper receipts,
    // return and restock records, payment records and snapshots, and stores the parsed orders.

    fun importOrdersFromJson(
        jsonString: String,
        targetShopId: String? = null,
        strict: Boolean = false
    ): Int {
        // Parses everything into a new list first. A bad entry throws before the in-memory list
        // changes, then the method returns 0, or throws IllegalArgumentException when strict.
        // Required keys read with get* fail the whole import when missing: id, orderNumber,
        // customerName, address, items, totalAmount, status, createdAt and payStatus. Most others
        // fall back to defaults.
        try {
            val jsonArray = JSONArray(jsonString)
            val ordersList = mutableListOf<Order>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                
                // 解析订单项列表
                val itemsJsonArray = obj.getJSONArray("items")
                val itemsList = mutableListOf<OrderItem>()
                for (j in 0 until itemsJsonArray.length()) {
                    val itemObj = itemsJsonArray.getJSONObject(j)
                    // optString turns a JSON null into the text "null", so that text counts as
                    // absent. A sourceRowNumber of 0 or below becomes null.
                    itemsList.add(
                        OrderItem(
                            id = itemObj.getString("id"),
                            productId = itemObj.getString("productId"),
                            productName = itemObj.getString("productName"),
                            price = itemObj.getDouble("price"),
                            quantity = itemObj.getDouble("quantity"),
                            unit = itemObj.getString("unit"),
                            subTotal = itemObj.getDouble("subTotal"),
                            isTemporaryNonStock = itemObj.optBoolean("isTemporaryNonStock", false),
                            specification = itemObj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                            manufacturer = itemObj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                            applicationScope = itemObj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                            sourceRowNumber = if (itemObj.has("sourceRowNumber") && !itemObj.isNull("sourceRowNumber")) itemObj.optInt("sourceRowNumber").takeIf { it > 0 } else null
                        )
                    )
                }

                // Missing deliveryBatches means no batches; an entry in the array must still have
                // items, id, batchNumber, orderId and deliveryStatus.
                val deliveryBatchesJsonArray = if (obj.has("deliveryBatches")) {
                    obj.getJSONArray("deliveryBatches")
                } else {
                    JSONArray()
                }
                val batchesList = mutableListOf<DeliveryBatch>()
                for (k in 0 until deliveryBatchesJsonArray.length()) {
                    val batchObj = deliveryBatchesJsonArray.getJSONObject(k)
                    
                    val batchItemsJsonArray = batchObj.getJSONArray("items")
                    val batchItemsList = mutableListOf<OrderItem>()
                    for (l in 0 until batchItemsJsonArray.length()) {
                        val itemObj = batchItemsJsonArray.getJSONObject(l)
                        batchItemsList.add(
                            OrderItem(
                                id = itemObj.getString("id"),
                                productId = itemObj.getString("productId"),
                                productName = itemObj.getString("productName"),
                                price = itemObj.getDouble("price"),
                                quantity = itemObj.getDouble("quantity"),
                                unit = itemObj.getString("unit"),
                                subTotal = itemObj.getDouble("subTotal"),
                                isTemporaryNonStock = itemObj.optBoolean("isTemporaryNonStock", false),
                                specification = itemObj.optString("specification").takeIf { it.isNotBlank() && it != "null" },
                                manufacturer = itemObj.optString("manufacturer").takeIf { it.isNotBlank() && it != "null" },
                                applicationScope = itemObj.optString("applicationScope").takeIf { it.isNotBlank() && it != "null" },
                                sourceRowNumber = if (itemObj.has("sourceRowNumber") && !itemObj.isNull("sourceRowNumber")) itemObj.optInt("sourceRowNumber").takeIf { it > 0 } else null
                            )
                        )
                    }

                    // 解析配货单中的回单列表
                    val proofsJsonArray = batchObj.optJSONArray("deliveryProofs") ?: JSONArray()
                    val proofsList = mutableListOf<DeliveryProof>()
                    for (m in 0 until proofsJsonArray.length()) {
                        val proofObj = proofsJsonArray.getJSONObject(m)
                        proofsList.add(
                            DeliveryProof(
                                id = proofObj.getString("id"),
                                batchId = proofObj.getString("batchId"),
                                photoUrl = proofObj.getString("photoUrl"),
                                uploadTime = proofObj.getLong("uploadTime"),
                                location = proofObj.optString("location", ""),
                                note = proofObj.optString("note", ""),
                                type = proofObj.optString("type").takeIf { it.isNotBlank() && it != "null" }
                            )
                        )
                    }

                    // deliveryStatus uses valueOf with no fallback, so an unknown name aborts the
                    // import. creationTime falls back to deliveryTime, then to now; assignedDriver
                    // falls back to deliveryPerson.
                    batchesList.add(
                        DeliveryBatch(
                            id = batchObj.getString("id"),
                            batchNumber = batchObj.getInt("batchNumber"),
                            orderId = batchObj.getString("orderId"),
                            items = batchItemsList,
                            deliveryStatus = DeliveryStatus.valueOf(batchObj.getString("deliveryStatus")),
                            deliveryPerson = batchObj.optString("deliveryPerson"),
                            deliveryTime = if (batchObj.has("deliveryTime") && !batchObj.isNull("deliveryTime")) Instant.ofEpochMilli(batchObj.getLong("deliveryTime")) else null,
                            actualDeliveryTime = if (batchObj.has("actualDeliveryTime") && !batchObj.isNull("actualDeliveryTime")) Instant.ofEpochMilli(batchObj.getLong("actualDeliveryTime")) else null,
                            deliveryProofs = proofsList,
                            remarks = batchObj.optString("remarks", ""),
                            deliveryRemarks = batchObj.optString("deliveryRemarks", ""),
                            taskId = batchObj.optString("taskId").takeIf { it.isNotBlank() && it != "null" },
                            signatureImageUrl = batchObj.optString("signatureImageUrl", "").takeIf { it.isNotBlank() && it != "null" },
                            signatureSignedAt = batchObj.optLong("signatureSignedAt", 0L).takeIf { it > 0L },
                            signatureSignerName = batchObj.optString("signatureSignerName", "").takeIf { it.isNotBlank() && it != "null" },
                            signaturePhoneSuffix = batchObj.optString("signaturePhoneSuffix", "").takeIf { it.isNotBlank() && it != "null" },
                            signatureSource = batchObj.optString("signatureSource", "").takeIf { it.isNotBlank() && it != "null" },
                            warehouseId = batchObj.optString("warehouseId").takeIf { it.isNotBlank() && it != "null" },
                            warehouseName = batchObj.optString("warehouseName").takeIf { it.isNotBlank() && it != "null" },
                            assignedDriver = batchObj.optString("assignedDriver", batchObj.optString("deliveryPerson", "")),
                            vehicleNumber = batchObj.optString("vehicleNumber", ""),
                            creationTime = java.time.Instant.ofEpochMilli(batchObj.optLong("creationTime", batchObj.optLong("deliveryTime", System.currentTimeMillis()))),
                            destinationAddress = batchObj.optString("destinationAddress", ""),
                            customerName = batchObj.optString("customerName", ""),
                            customerPhone = batchObj.optString("customerPhone", "")
                        )
                    )
                }

                // 解析纸质回单列表
                val paperReceiptsList = mutableListOf<PaperReceipt>()
                // A receipt with no orderId takes the enclosing order's id.
                if (obj.has("paperReceipts")) {
                    val paperReceiptsArray = obj.getJSONArray("paperReceipts")
                    for (x in 0 until paperReceiptsArray.length()) {
                        val receiptObj = paperReceiptsArray.getJSONObject(x)
                        paperReceiptsList.add(
                            PaperReceipt(
                                id = receiptObj.getString("id"),
                                photoUri = receiptObj.getString("photoUri"),
                                uploadDate = receiptObj.getLong("uploadDate"),
                                description = if (receiptObj.has("description")) receiptObj.getString("description") else "",
                                orderId = if (receiptObj.has("orderId")) receiptObj.getString("orderId") else obj.getString("id")
                            )
                        )
                    }
                }

                // Missing record or proof ids get a random UUID, so importing the same file twice
                // gives those records different ids.
                val returnRecords = if (obj.has("returnRecords")) {
                    val records = obj.getJSONArray("returnRecords")
                    (0 until records.length()).map { r ->
                        val record = records.getJSONObject(r)
                        val items = record.getJSONArray("items")
                        ReturnRecord(
                            id = record.optString("id", java.util.UUID.randomUUID().toString()),
                            orderId = record.optString("orderId", obj.getString("id")),
                            items = (0 until items.length()).map { k ->
                                val item = items.getJSONObject(k)
                                ReturnItem(item.getString("orderItemId"), item.getString("productName"), item.getDouble("quantity"), item.getString("unit"))
                            },
                            createdAt = record.optLong("createdAt", System.currentTimeMillis()),
                            remark = record.optString("remark", ""),
                            proofs = (record.optJSONArray("proofs") ?: JSONArray()).let { values ->
                                (0 until values.length()).map { k ->
                                    val proof = values.getJSONObject(k)
                                    ReturnProof(
                                        id = proof.optString("id", java.util.UUID.randomUUID().toString()),
                                        photoUrl = proof.getString("photoUrl"),
                                        uploadTime = proof.optLong("uploadTime", System.currentTimeMillis()),
                                        note = proof.optString("note", "")
                                    )
                                }
                            }
                        )
                    }
                } else emptyList()

                val restockRecords = if (obj.has("restockRecords")) {
                    val records = obj.getJSONArray("restockRecords")
                    (0 until records.length()).map { r ->
                        val record = records.getJSONObject(r)
                        val items = record.getJSONArray("items")
                        RestockRecord(
                            id = record.optString("id", java.util.UUID.randomUUID().toString()),
                            orderId = record.optString("orderId", obj.getString("id")),
                            items = (0 until items.length()).map { k ->
                                val item = items.getJSONObject(k)
                                RestockItem(item.getString("orderItemId"), item.getString("productName"), item.getDouble("quantity"), item.getString("unit"), item.getDouble("price"))
                            },
                            createdAt = record.optLong("createdAt", System.currentTimeMillis())
                        )
                    }
                } else emptyList()

                // Unknown type or method names fall back to RECEIPT and CASH instead of failing.
                // updatedAt falls back to createdAt, and occurredAt to the order's createdAt.
                val paymentRecords = obj.optJSONArray("paymentRecords")?.let { values ->
                    (0 until values.length()).map { k ->
                        val record = values.getJSONObject(k)
                        OrderPaymentRecord(
                            id = record.optString("id", java.util.UUID.randomUUID().toString()),
                            orderId = record.optString("orderId", obj.getString("id")),
                            type = runCatching { OrderPaymentType.valueOf(record.optString("type", OrderPaymentType.RECEIPT.name)) }.getOrDefault(OrderPaymentType.RECEIPT),
                            amount = record.optDouble("amount", 0.0),
                            paymentMethod = runCatching { PaymentMethod.valueOf(record.optString("paymentMethod", PaymentMethod.CASH.name)) }.getOrDefault(PaymentMethod.CASH),
                            occurredAt = record.optLong("occurredAt", obj.optLong("createdAt", System.currentTimeMillis())),
                            note = record.optString("note", ""),
                            proofUrl = record.optString("proofUrl").takeIf { it.isNotBlank() && it != "null" },
                            operatorId = record.optString("operatorId", "").takeIf { it.isNotBlank() && it != "null" },
                            operatorName = record.optString("operatorName", ""),
                            createdAt = record.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = record.optLong("updatedAt", record.optLong("createdAt", System.currentTimeMillis())),
                            isDeleted = record.optBoolean("isDeleted", false)
                        )
                    }
                } ?: emptyList()

                // Each snapshot is parsed on its own and dropped on error, so one bad snapshot
                // does not fail the order. version defaults to its 1-based position.
                val snapshots = obj.optJSONArray("snapshots")?.let { values ->
                    (0 until values.length()).mapNotNull { k ->
                        runCatching {
                            val record = values.getJSONObject(k)
                            OrderSnapshot(
                                id = record.getString("id"),
                                version = record.optInt("version", k + 1),
                                createdAt = record.optLong("createdAt", System.currentTimeMillis()),
                                reason = record.optString("reason", "手动存档"),
                                operatorName = record.optString("operatorName", ""),
                                frozenOrderJson = record.getString("frozenOrderJson"),
                                checksum = record.getString("checksum")
                            )
                        }.getOrNull()
                    }
                } ?: emptyList()

                // 优先使用订单自带的 userId；缺失时回退当前用户。
                val currentUserId = MerchantApplication.getCurrentUserId()
                // The file's userId wins; blank falls back to the session user, and shopId
                // likewise falls back to the session shop.
                val importedUserId = obj.optString("userId").takeIf { it.isNotBlank() } ?: currentUserId

                val resolvedCustomerId = obj.optString("customerId", "")
                var resolvedCustomerPhone = obj.optString("customerPhone", "")
                
                // 如果电话为空，从客户表查
                if (resolvedCustomerPhone.isBlank()) {
                    // A missing phone is looked up in the customer table by id. A failed lookup is
                    // logged and leaves the phone blank.
                    if (resolvedCustomerId.isNotBlank()) {
                        try {
                            val customer = com.caldaria.merchant.data.repository.CustomerRepository.getAllCustomers().find { it.id == resolvedCustomerId }
                            resolvedCustomerPhone = customer?.phone ?: ""
                        } catch (e: Exception) {
                            android.util.Log.e("Order", "从客户表查找电话失败: ${e.message}")
                        }
                    }
                }

                val orderId = obj.getString("id")
                ordersList.add(
                    (
                        Order(
                            id = orderId,
                            orderNumber = obj.getString("orderNumber"),
                            customerId = resolvedCustomerId, // 填充客户ID
                            customerName = obj.getString("customerName"),
                            customerPhone = resolvedCustomerPhone, // 填充客户电话
                            address = obj.getString("address"),
                            items = itemsList,
                            totalAmount = obj.getDouble("totalAmount"),
                            status = OrderStatus.valueOf(obj.getString("status")),
                            createdAt = obj.getLong("createdAt"),
                            updatedAt = if (obj.has("updatedAt")) obj.getLong("updatedAt") else null,
                            remarks = if (obj.has("remarks")) obj.getString("remarks") else "",
                            paymentStatus = runCatching { PaymentStatus.valueOf(obj.optString("paymentStatus", PaymentStatus.UNPAID.name)) }.getOrDefault(PaymentStatus.UNPAID),
                            paymentMethod = runCatching { PaymentMethod.valueOf(obj.optString("paymentMethod", PaymentMethod.CASH.name)) }.getOrDefault(PaymentMethod.CASH),
                            storeName = obj.optString("storeName", ""),
                            payStatus = obj.getBoolean("payStatus"),
                            deliveryBatches = batchesList,
                            paidAmount = if (obj.has("paidAmount")) obj.getDouble("paidAmount") else 0.0,
                            paperReceipts = paperReceiptsList,
                            returnRecords = returnRecords,
                            restockRecords = restockRecords,
                            paymentRecords = paymentRecords,
                            snapshots = snapshots,
                            operationLogs = parseOrderOperationLogs(obj.optJSONArray("operationLogs")),
                            sourceSystem = obj.optString("sourceSystem").takeIf { it.isNotBlank() && it != "null" },
                            externalOrderNumber = obj.optString("externalOrderNumber").takeIf { it.isNotBlank() && it != "null" },
                            importBatchId = obj.optString("importBatchId").takeIf { it.isNotBlank() && it != "null" },
                            financialVerificationStatus = obj.optString("financialVerificationStatus").takeIf { it.isNotBlank() && it != "null" },
                            affectsInventory = obj.optBoolean("affectsInventory", true),
                            legacyEmptyDocument = obj.optBoolean("legacyEmptyDocument", false),
                            shopId = obj.optString("shopId").takeIf { it.isNotBlank() && it != "null" }
                                ?: MerchantApplication.getCurrentShopId(),
                            userId = importedUserId,
                            isDeleted = obj.optBoolean("isDeleted", false)
                        )
                    ).withNormalizedPayments()
                )
            }

            // With a target shop, only that shop's orders are replaced, and replaceOrdersForShop
            // saves. Without one, the whole list is replaced unsorted and nothing is saved here.
            // Deleted ids in the file are not added to the deleted set.
            if (!targetShopId.isNullOrBlank()) {
                replaceOrdersForShop(targetShopId, ordersList, reconcileInventory = false)
            } else {
                synchronized(_orders) {
                    _orders.clear()
                    _orders.addAll(ordersList)
                }
            }
            // Returns how many orders were parsed, not how many were new.
            return ordersList.size
        } catch (e: Exception) {
            e.printStackTrace()
            if (strict) {
                throw IllegalArgumentException("订单备份数据损坏或字段不兼容", e)
            }
            return 0
        }
    }




    fun importOrdersFromFile(context: Context, uri: Uri): Int {
        return try {
            // A null stream returns 0 quietly, without a toast.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return 0
            // Reads the whole file into memory as text with the platform default charset.
            val jsonString = inputStream.use { stream ->
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    // 读取文件内容
                    reader.readText()
                }
            }
            // No target shop, so a successful import replaces the full list.
            val importedCount = importOrdersFromJson(jsonString)
            // Only a non-empty import is saved; a failed parse returns 0 and leaves the list as it
            // was.
            if (importedCount > 0) {
                saveData()
                Toast.makeText(context, "成功导入${importedCount}个订单", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "导入失败，请检查文件格式", Toast.LENGTH_SHORT).show()
            }
            importedCount
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            0
        }
    }

    fun exportOrdersToExcel(context: Context, uri: Uri): Boolean {
        return try {
            // Passes the raw list, so every shop, user and deleted order is exported.
            ExcelUtils.exportOrdersToExcel(context, _orders, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }

    fun importOrdersFromExcel(context: Context, uri: Uri): Int {
        return try {
            val importedOrders = ExcelUtils.importOrdersFromExcel(context, uri)
            // A non-empty result replaces the whole list and is saved; an empty one changes
            // nothing and shows no toast.
            if (importedOrders.isNotEmpty()) {
                _orders.clear()
                _orders.addAll(importedOrders)
                saveData()
                Toast.makeText(context, "成功导入${importedOrders.size}个订单", Toast.LENGTH_SHORT).show()
                importedOrders.size
            } else {
                0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            0
        }
    }

    fun addReturnRecord(orderId: String, record: ReturnRecord) {
        // Works on the raw entry, deleted or not; an unknown id returns quietly.
        val order = _orders.find { it.id == orderId } ?: return
        val updatedOrder = order.copy(returnRecords = order.returnRecords + record)
        // Saves through updateOrder without upload. Both the delivered-stock and the reservation
        // reconciliation still see the new return.
        updateOrder(updatedOrder, false)
    }

    fun getReturnRecordsByOrderId(orderId: String): List<ReturnRecord> {
        return _orders.find { it.id == orderId }?.returnRecords ?: emptyList()
    }

    fun deleteReturnRecord(orderId: String, recordId: String) {
        // Removes by record id. An unknown record id still goes through updateOrder and restamps
        // the order.
        val order = _orders.find { it.id == orderId } ?: return
        val updatedRecords = order.returnRecords.filter { it.id != recordId }
        val updatedOrder = order.copy(returnRecords = updatedRecords)
        updateOrder(updatedOrder, false)
    }

    fun addRestockRecord(orderId: String, record: RestockRecord) {
        val order = _orders.find { it.id == orderId } ?: return
        // Raises totalAmount by Σ quantity × price. Example: 2 × 15.5 plus 1 × 9 adds 40.
        val additionalAmount = record.items.sumOf { it.quantity * it.price }
        val updatedOrder = order.copy(
            restockRecords = order.restockRecords + record,
            totalAmount = order.totalAmount + additionalAmount,
            updatedAt = System.currentTimeMillis()
        )
        // updateOrder restamps updatedAt and reconciles stock without uploading.
        updateOrder(updatedOrder, false)
    }

    /**
     * Raw list lookup; an unknown id gives an empty list.
     */
    fun getRestockRecordsByOrderId(orderId: String): List<RestockRecord> {
        return _orders.find { it.id == orderId }?.restockRecords ?: emptyList()
    }
}
