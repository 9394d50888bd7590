/*
 * Backs the delivery task screens by finding the current shop, loading tasks, pending orders and
 * drivers, and publishing all of it through one DeliveryTaskUiState flow. Most actions launch in
 * viewModelScope and call a repository that returns a Result. On success they patch the matching
 * task in the in-memory list, and on failure they set error, so the list follows repository writes
 * without a full reload. Task detail runs through loadTaskDetail and then loadCloudOrders, which
 * fill cloudOrders and a per-task cloudOrdersCache and clear loadingTaskId. Delivery proofs are
 * copied from tasks into local delivery batches and orders through DeliveryRepository and
 * OrderRepository, which are called directly, and completing a delivery also marks those batches
 * DELIVERED. The first shop id found is kept in cachedShopId for the view model's lifetime.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.MemberStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderProductItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.data.model.TaskOrderItem
import com.caldaria.merchant.data.model.TaskPriority
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.DeliveryTaskRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.data.repository.erp.ErpIntegration
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt supplies the constructor parameters. Context is the application context, so holding it does
 * not tie the view model to an activity, and its only use here is the authoritative batch status
 * update in syncProofsToBatches.
 */
@HiltViewModel
class DeliveryTaskViewModel @Inject constructor(
    internal val taskRepository: DeliveryTaskRepository,

    private val memberRepository: ShopMemberRepository,
    private val authRepository: AuthRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {
    
    /**
     * Every write in this class goes through update with copy. A field not named in a copy keeps
     * its current value, so actions only change the fields they own.
     */
    internal val _uiState = MutableStateFlow(DeliveryTaskUiState())
    /**
     * Read-only view of the same state, for the UI to collect.
     */
    val uiState: StateFlow<DeliveryTaskUiState> = _uiState.asStateFlow()
    
    // 缓存当前用户的shopId，避免重复查询
    private var cachedShopId: String? = null
    
    /**
     * 获取当前用户的shopId
     */
    private suspend fun getCurrentShopId(): String? {
        // 先返回缓存
        cachedShopId?.let { return it }
        
        // 1. 尝试从 AuthRepository 获取
        val authShopId = authRepository.getCurrentShopId()
        // The shop id is resolved in this order: the cache, the auth repository,
        // fetchAndCacheShopId, the member record, and then the user's shop. The first hit is
        // stored in cachedShopId, so later calls skip every lookup. A null result is never cached,
        // so a failed resolution is repeated in full on the next call.
        if (!authShopId.isNullOrBlank()) {
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 从AuthRepository获取shopId: $authShopId")
            cachedShopId = authShopId
            return authShopId
        }
        
        // 2. 获取当前用户ID
        val userId = authRepository.getCurrentUserId()
        android.util.Log.d("DeliveryTaskViewModel", "★★★ getCurrentShopId: userId=$userId")
        // Without a user id none of the remaining lookups can run, so resolution stops here with
        // null.
        if (userId == null) {
            android.util.Log.e("DeliveryTaskViewModel", "★★★ 无法获取当前用户ID")
            return null
        }
        
        // 3. 尝试从API获取并缓存
        val fetchedShopId = authRepository.fetchAndCacheShopId(userId)
        if (!fetchedShopId.isNullOrBlank()) {
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 通过fetchAndCacheShopId获取shopId: $fetchedShopId")
            cachedShopId = fetchedShopId
            return fetchedShopId
        }
        
        // 4. 尝试从成员信息获取
        val member = memberRepository.getMemberByUserId(userId).getOrNull()
        if (member?.shopId != null) {
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 通过member获取shopId: ${member.shopId}")
            cachedShopId = member.shopId
            // Only the member and shop fallbacks push the id back through setCurrentShopId,
            // because the first two sources are AuthRepository calls themselves.
            authRepository.setCurrentShopId(member.shopId)
            return member.shopId
        }
        
        // 5. 尝试从 ShopRepository 获取
        try {
            // The ShopRepository is built in place, and any exception it throws is caught below,
            // so the method falls through to the final null.
            val shopRepository = ShopRepository()
            val shop = shopRepository.getUserShop(userId).getOrNull()
            if (shop != null) {
                android.util.Log.d("DeliveryTaskViewModel", "★★★ 通过ShopRepository获取shopId: ${shop.id}")
                cachedShopId = shop.id
                authRepository.setCurrentShopId(shop.id)
                return shop.id
            }
        } catch (e: Exception) {
            android.util.Log.e("DeliveryTaskViewModel", "★★★ ShopRepository获取店铺失败", e)
        }
        
        android.util.Log.e("DeliveryTaskViewModel", "★★★ 所有方式都无法获取shopId")
        return null
    }

    /**
     * Builds an identity key for one item line from all four fields joined by '#'. For example,
     * item "i1", product "p9", quantity 3 and unit "box" give "i1#p9#3#box". A null itemId becomes
     * the text "null" in the key.
     */
    private fun normalizeBatchItemKey(itemId: String?, productId: String, quantity: Int, unit: String): String {
        return listOf(itemId, productId, quantity.toString(), unit).joinToString("#")
    }

    /**
     * Finds the delivery batches that belong to a task using a chain of fallbacks, from the most
     * explicit to the loosest. completeDelivery, syncProofsToBatches and
     * syncProofsToBatchesRealtime all depend on it, so changing the order of the checks changes
     * which batches receive proofs and DELIVERED status.
     */
    private fun resolveAssociatedBatchIds(task: DeliveryTask): List<String> {
        // Explicit ids win. distinct runs before the blank filter, so first-appearance order is
        // kept; for example, [b1, "", b1, b2] gives [b1, b2].
        val explicitBatchIds = task.batchIds.distinct().filter { it.isNotBlank() }
        if (explicitBatchIds.isNotEmpty()) {
            return explicitBatchIds
        }

        val allLocalBatches = DeliveryRepository.getAllDeliveryBatches()

        // Second choice is local batches that already carry this task's id, such as those stamped
        // by updateBatchTaskId in createTask or by the proof syncs below.
        val taskIdMatches = allLocalBatches
            .filter { it.taskId == task.id }
            .map { it.id }
            .distinct()
        if (taskIdMatches.isNotEmpty()) {
            return taskIdMatches
        }

        // From here on, only batches of the task's own orders are candidates. With none of them,
        // there is nothing left to match.
        val orderScopedBatches = allLocalBatches.filter { it.orderId in task.orderIds }
        if (orderScopedBatches.isEmpty()) {
            return emptyList()
        }

        // Both key lists are sorted so line order does not matter, but they are compared as whole
        // lists. A batch with one extra or one missing line therefore does not match.
        val taskItemKeys = task.batchItems
            .map { item -> normalizeBatchItemKey(item.id, item.productId, item.quantity, item.unit) }
            .sorted()

        if (taskItemKeys.isNotEmpty()) {
            val matchedByItems = orderScopedBatches.filter { batch ->
                batch.items.map { item ->
                    normalizeBatchItemKey(item.id, item.productId, item.quantity.toInt(), item.unit)
                }.sorted() == taskItemKeys
            }.map { it.id }
                .distinct()
            if (matchedByItems.isNotEmpty()) {
                return matchedByItems
            }
        }

        // As a last resort, a single batch among the task's orders is taken as the task's batch.
        // Two or more batches with no item match give an empty result; for example, orders holding
        // b1 and b2 with different items return nothing.
        return if (orderScopedBatches.size == 1) {
            listOf(orderScopedBatches.first().id)
        } else {
            emptyList()
        }
    }
    
    /**
     * 加载任务列表 - 优先从本地缓存读取，静默刷新
     */
    fun loadTasks(onComplete: (() -> Unit)? = null) {
        // Shows locally cached tasks at once, then replaces them with the shop's tasks from the
        // repository. The finally block runs onComplete on every exit, including the early return
        // when no shop id is found, so a caller waiting on it is always released.
        viewModelScope.launch {
            try {
                // 获取当前用户的shopId
                val shopId = getCurrentShopId()
                if (shopId == null) {
                    _uiState.update { 
                        it.copy(
                            error = appString(R.string.auto_l10n_6419d8778a3c)
                        ) 
                    }
                    return@launch
                }
                
                // 获取当前用户ID
                val currentUserId = authRepository.getCurrentUserId()
                // currentDriverId is the member record id, not the user id. That is the value
                // tasks store as driverId, because assignDriver and acceptTask both write
                // member.id.
                val currentDriverId = if (currentUserId != null) {
                    memberRepository.getMemberByUserId(currentUserId).getOrNull()?.id
                } else null
                
                // 第一步：优先从本地缓存加载（立即显示）
                taskRepository.loadTasksFromLocal()
                // getCachedTasks is read after loadTasksFromLocal, so it sees whatever that call
                // loaded.
                val cachedTasks = taskRepository.getCachedTasks()
                // With cached tasks, the list appears immediately and no spinner is shown. error
                // is left as it was on this path.
                if (cachedTasks.isNotEmpty()) {
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 使用缓存数据: ${cachedTasks.size} 个任务")
                    // 先用缓存数据快速显示UI，同时记录当前用户和配送员身份
                    _uiState.update { 
                        it.copy(
                            tasks = cachedTasks,
                            currentUserId = currentUserId,
                            currentDriverId = currentDriverId,
                            isLoading = false
                        ) 
                    }
                } else {
                    // 无缓存时显示加载状态
                    _uiState.update { 
                        // Only the empty-cache path clears error and turns isLoading on.
                        it.copy(
                            currentUserId = currentUserId,
                            currentDriverId = currentDriverId,
                            isLoading = true,
                            error = null
                        ) 
                    }
                }
                
                // 第二步：后台静默刷新最新数据
                val result = taskRepository.getTasksByShopId(shopId)
                // A successful refresh replaces the whole list, including any local patches made
                // after the cache was shown.
                if (result.isSuccess) {
                    val tasks = result.getOrThrow()
                    _uiState.update { 
                        it.copy(
                            tasks = tasks,
                            isLoading = false
                        ) 
                    }
                }
                result.exceptionOrNull()?.let { error ->
                    android.util.Log.e("DeliveryTaskViewModel", "加载任务失败", error)
                    // While cached tasks are on screen, a refresh failure is only logged, so the
                    // older list stays without an error message.
                    if (cachedTasks.isEmpty()) {
                        // 无缓存且加载失败时显示错误
                        _uiState.update { 
                            it.copy(
                                error = appString(R.string.auto_l10n_b8e89dd0507e, error.message),
                                isLoading = false
                            ) 
                        }
                    }
                }
            } finally {
                onComplete?.invoke()
            }
        }
    }
    
    /**
     * 静默刷新任务列表 - 不显示 loading，通过任务数、任务ID和凭证数检测变化
     */
    fun loadTasksSilent() {
        // Never shows a spinner or an error. A missing shop id or a failed fetch leaves the state
        // untouched.
        viewModelScope.launch {
            // 获取当前用户的shopId
            val shopId = getCurrentShopId() ?: return@launch
            
            // 从服务器获取最新数据
            val result = taskRepository.getTasksByShopId(shopId)
            if (result.isSuccess) {
                val newTasks = result.getOrThrow()
                val currentTasks = _uiState.value.tasks
                
                // 通过任务数、任务ID集合和凭证数检测是否有实质性变化
                val hasChanged = newTasks.size != currentTasks.size ||
                    newTasks.map { it.id }.toSet() != currentTasks.map { it.id }.toSet() ||
                    currentTasks.sumOf { it.deliveryProofs.size } != newTasks.sumOf { it.deliveryProofs.size }
                
                // Only the task count, the id set and the total proof count are compared. For
                // example, the same three ids with proofs going from 2 to 3 in total counts as a
                // change. A status change with the same ids and proof totals keeps the list
                // already shown.
                if (hasChanged) {
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 静默刷新: 检测到变化，更新列表 (任务数: ${currentTasks.size}->${newTasks.size}, 凭证数: ${currentTasks.sumOf { it.deliveryProofs.size }}->${newTasks.sumOf { it.deliveryProofs.size }})")
                    // 只有变化时才更新状态，不触发 loading
                    _uiState.update { 
                        it.copy(
                            tasks = newTasks
                        ) 
                    }
                } else {
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 静默刷新: 任务无变化")
                }
            }
            
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "静默加载任务失败", error)
            }
        }
    }
    
    /**
     * 加载待配送订单
     */
    fun loadPendingOrders() {
        // Fills pendingOrders from the cloud and falls back to local orders if anything in the
        // cloud path throws.
        viewModelScope.launch {
            try {
                // 获取当前用户的shopId
                val shopId = getCurrentShopId()
                // A missing shop id is only logged, and pendingOrders keeps its previous value.
                if (shopId == null) {
                    android.util.Log.e("DeliveryTaskViewModel", "无法获取店铺ID")
                    return@launch
                }
                
                android.util.Log.d("DeliveryTaskViewModel", "从云端加载订单，shopId=$shopId")
                
                // 从云端获取待配送订单
                val cloudOrders = taskRepository.getOrdersFromCloudByShopId(shopId)
                
                // Cloud orders become display-only Order values: items are empty, status is always
                // PENDING, and createdAt is the load time rather than the order's own time.
                android.util.Log.d("DeliveryTaskViewModel", "从云端加载到 ${cloudOrders.size} 个订单")
                
                // 转换为本地 Order 模型用于显示
                val orderList = cloudOrders.map { cloudOrder ->
                    Order(
                        id = cloudOrder.orderId,
                        orderNumber = cloudOrder.orderNumber,
                        customerName = cloudOrder.customerName,
                        customerPhone = cloudOrder.customerPhone,
                        address = cloudOrder.address,
                        items = emptyList(),
                        totalAmount = cloudOrder.totalAmount,
                        status = OrderStatus.PENDING,
                        createdAt = System.currentTimeMillis()
                    )
                }
                
                android.util.Log.d("DeliveryTaskViewModel", "待配送订单数量: ${orderList.size}")
                
                _uiState.update { it.copy(pendingOrders = orderList) }
            } catch (e: Exception) {
                // The local fallback keeps only PENDING or PROCESSING orders. These are the
                // repository's own Order values, so they keep their stored items and timestamps,
                // unlike the cloud mapping above.
                android.util.Log.e("DeliveryTaskViewModel", "加载待配送订单失败", e)
                // 回退到本地数据
                val localOrders = OrderRepository.getAllOrders()
                val pendingOrderList = localOrders.filter { 
                    it.status == OrderStatus.PENDING || it.status == OrderStatus.PROCESSING
                }
                _uiState.update { it.copy(pendingOrders = pendingOrderList) }
            }
        }
    }
    
    /**
     * 加载随车配送员列表
     */
    fun loadDrivers() {
        // Replaces drivers with the shop's approved delivery members.
        viewModelScope.launch {
            // 获取当前用户的shopId
            val shopId = getCurrentShopId() ?: return@launch
            
            val result = memberRepository.getMembersByShopId(shopId)
            if (result.isSuccess) {
                val allMembers = result.getOrThrow()
                // 过滤出配送员（有 DELIVERY 角色且已审核通过的成员）
                val drivers = allMembers.filter { 
                    it.role == ShopRole.DELIVERY && it.status == MemberStatus.APPROVED
                }
                _uiState.update { it.copy(drivers = drivers) }
            }
            // A failed member fetch is only logged, and the previous drivers list stays.
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "加载配送员失败", error)
            }
        }
    }
    
    /**
     * 创建配送任务
     */
    fun createTask(
        orderIds: List<String>,
        driverId: String? = null,
        driverName: String? = null,
        driverPhone: String? = null,
        scheduledDate: String? = null,
        scheduledTime: String? = null,
        priority: TaskPriority = TaskPriority.NORMAL,
        notes: String = "",
        batchIds: List<String> = emptyList()
    ) {
        // 如果既没有订单也没有批次，则报错
        if (orderIds.isEmpty() && batchIds.isEmpty()) {
            // This check runs synchronously before any coroutine starts, so an empty request never
            // raises isCreating.
            _uiState.update { 
                it.copy(error = appString(R.string.auto_l10n_ca57beab9ef0)) 
            }
            return
        }
        
        viewModelScope.launch {
            // 获取当前用户的shopId
            val shopId = getCurrentShopId()
            if (shopId == null) {
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_6419d8778a3c)) 
                }
                return@launch
            }
            
            // isCreating is raised only after the shop id is found. Every later exit lowers it
            // again: the batch refusal, the success patch and the failure patch.
            _uiState.update { it.copy(isCreating = true, error = null) }
            
            // 检查每个批次是否可以创建任务（检查失败时视为可创建）
            for (batchId in batchIds) {
                // A check call that fails, or canCreate=false with a null message, both let
                // creation go on. Only a refusal that carries a message stops it, and that message
                // is shown as is.
                val checkResult = taskRepository.checkBatchTaskCreatable(batchId)
                if (checkResult.isSuccess) {
                    val (canCreate, errorMsg) = checkResult.getOrThrow()
                    if (!canCreate && errorMsg != null) {
                        _uiState.update { 
                            it.copy(
                                isCreating = false,
                                error = errorMsg
                            ) 
                        }
                        return@launch
                    }
                }
            }
            
            // 创建任务前同步订单到云端
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 创建任务前同步订单到云端: orderIds=$orderIds")
            // Only order ids are synced, and a failure is just logged, so a task can reference
            // orders that did not reach the cloud.
            val syncSuccess = taskRepository.syncOrdersToCloud(orderIds, shopId)
            if (!syncSuccess) {
                android.util.Log.w("DeliveryTaskViewModel", "★★★ 订单同步失败，但继续创建任务")
                // 不阻止任务创建
            }
            
            // 如果是批次任务，从本地订单获取批次商品数据
            val batchItems = if (batchIds.isNotEmpty()) {
                // Items are taken from local order data and stored on the task as batchItems.
                // loadCloudOrders falls back to them when the cloud has no matching order.
                getBatchItemsFromLocal(orderIds, batchIds)
            } else {
                emptyList()
            }
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 批次商品数量: ${batchItems.size}")
            
            // New tasks always start as DRAFT. publishTask moves them to PUBLISHED.
            val newTask = DeliveryTask(
                shopId = shopId,
                driverId = driverId,
                driverName = driverName,
                driverPhone = driverPhone,
                status = TaskStatus.DRAFT,
                orderIds = orderIds,
                batchIds = batchIds,
                priority = priority,
                scheduledDate = scheduledDate,
                scheduledTime = scheduledTime,
                notes = notes,
                batchItems = batchItems  // ★★★ 使用从本地订单获取的真实数据 ★★★
            )
            
            val result = taskRepository.createTask(newTask)
            if (result.isSuccess) {
                val createdTask = result.getOrThrow()
                // Prefers the batch ids the repository returned, otherwise the requested ones, and
                // cleans them the same way resolveAssociatedBatchIds does. batchItems likewise
                // fall back to the locally built list when the created task has none.
                val resolvedBatchIds = (if (createdTask.batchIds.isNotEmpty()) {
                    createdTask.batchIds
                } else {
                    batchIds
                }).distinct().filter { it.isNotBlank() }

                val hydratedTask = createdTask.copy(
                    batchIds = resolvedBatchIds,
                    batchItems = createdTask.batchItems.ifEmpty { newTask.batchItems }
                )
                // The hydrated copy goes to the task cache, so the cached task holds the same
                // batch ids and items as the list entry.
                taskRepository.updateTaskCache(hydratedTask)

                // Stamping each local batch with the new task id lets resolveAssociatedBatchIds
                // find it by taskId when a task carries no batch ids.
                resolvedBatchIds.forEach { batchId ->
                    DeliveryRepository.updateBatchTaskId(batchId, hydratedTask.id)
                }
                
                // The new task goes to the head of the list. Its id is exposed as
                // lastCreatedTaskId for the screen.
                _uiState.update { 
                    it.copy(
                        isCreating = false,
                        tasks = listOf(hydratedTask) + it.tasks,
                        lastCreatedTaskId = hydratedTask.id,
                        successMessage = "任务创建成功"
                    ) 
                }
            }
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "创建任务失败", error)
                _uiState.update { 
                    it.copy(
                        isCreating = false,
                        error = appString(R.string.auto_l10n_8f99f5273cdc, error.message)
                    ) 
                }
            }
        }
    }
    
    /**
     * 从本地订单获取批次商品数据
     */
    private fun getBatchItemsFromLocal(
        orderIds: List<String>, 
        batchIds: List<String>
    ): List<OrderProductItem> {
        // Walks all local orders, using the unfiltered list, and keeps only those in orderIds.
        // From those orders it collects items of batches whose id was requested, so a requested
        // batch under an unlisted order contributes nothing. Lines are not merged, so a product
        // present in two batches appears twice.
        val batchItems = mutableListOf<OrderProductItem>()
        
        // 获取订单中包含的配送批次
        val orders = OrderRepository.getAllOrdersUnfiltered().filter { it.id in orderIds }
        android.util.Log.d("DeliveryTaskViewModel", "★★★ 找到 ${orders.size} 个本地订单")
        
        for (order in orders) {
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 订单 ${order.orderNumber} 有 ${order.deliveryBatches.size} 个配送批次")
            for (batch in order.deliveryBatches) {
                android.util.Log.d("DeliveryTaskViewModel", "★★★ 检查批次 ${batch.id}，是否在 batchIds 中: ${batchIds.contains(batch.id)}")
                if (batch.id in batchIds) {
                    // 从批次中提取商品信息
                    for (item in batch.items) {
                        // quantity goes through toInt for OrderProductItem. This is the same
                        // conversion resolveAssociatedBatchIds applies when it compares batch
                        // items with task items.
                        batchItems.add(OrderProductItem(
                            id = item.id,
                            productId = item.productId,
                            productName = item.productName,
                            quantity = item.quantity.toInt(),
                            unit = item.unit,
                            price = item.price,
                            subTotal = item.subTotal
                        ))
                    }
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 从批次 ${batch.id} 获取到 ${batch.items.size} 个商品")
                }
            }
        }
        
        android.util.Log.d("DeliveryTaskViewModel", "★★★ 总共获取到 ${batchItems.size} 个批次商品")
        return batchItems
    }
    
    /**
     * 发布任务
     */
    fun publishTask(taskId: String) {
        viewModelScope.launch {
            // The repository write comes first. Note syncing and the local patch only follow a
            // successful write.
            val result = taskRepository.updateTaskStatus(taskId, TaskStatus.PUBLISHED)
            if (result.isSuccess) {
                // 同步任务备注到关联的配送批次
                val task = _uiState.value.tasks.find { it.id == taskId }
                if (task != null && task.notes.isNotBlank()) {
                    syncNotesToBatches(task)
                }
                
                _uiState.update { state ->
                    state.copy(
                        tasks = state.tasks.map { 
                            // publishedAt comes from the device clock here, not from the
                            // repository.
                            if (it.id == taskId) it.copy(status = TaskStatus.PUBLISHED, publishedAt = System.currentTimeMillis()) 
                            else it 
                        },
                        successMessage = "任务已发布"
                    )
                }
            }
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "发布任务失败", error)
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_1bde6dcd018c, error.message)) 
                }
            }
        }
    }
    
    /**
     * 打印任务关联订单的配送单：print receives the task's orders (the screen prints them with its
     * activity).
     */
    suspend fun printTask(
        taskId: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        print: suspend (List<Order>) -> Unit
    ) {
        // Falls back to the repository when the task is not in the list. Orders come only from the
        // local OrderRepository; ids with no local order are skipped, and it is an error only when
        // none remain.
        val task = _uiState.value.tasks.find { it.id == taskId }
            ?: taskRepository.getTaskById(taskId).getOrNull()
        if (task == null) {
            onError("任务不存在")
            return
        }
        val orders = task.orderIds.mapNotNull { OrderRepository.getOrderById(it) }
        if (orders.isEmpty()) {
            onError("任务没有可打印的订单")
            return
        }
        try {
            // onSuccess runs only if print returns normally. An exception is reported through
            // onError, with an empty string when the exception has no message.
            print(orders)
            onSuccess()
        } catch (e: Exception) {
            android.util.Log.e("DeliveryTaskViewModel", "打印任务失败", e)
            onError(e.message ?: "")
        }
    }

    /**
     * 同步任务备注到关联的配送批次
     */
    private fun syncNotesToBatches(task: DeliveryTask) {
        // Existing batch remarks win. Only a batch with blank remarks receives the task notes, and
        // only then is its taskId written too. Batches missing locally are skipped.
        for (batchId in task.batchIds) {
            val batch = DeliveryRepository.getDeliveryBatchById(batchId)
            
            if (batch != null) {
                // 如果批次没有备注，才使用任务的备注
                if (batch.remarks.isBlank()) {
                    val updatedBatch = batch.copy(
                        remarks = task.notes,
                        taskId = task.id
                    )
                    DeliveryRepository.updateDeliveryBatch(updatedBatch)
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 已同步任务备注到批次 $batchId")
                }
            }
        }
    }
    
    /**
     * 更新任务状态
     */
    fun updateTaskStatus(taskId: String, status: TaskStatus) {
        viewModelScope.launch {
            // Only status is patched locally. Timestamps such as publishedAt or completedAt are
            // not set on this path, unlike in publishTask and completeDelivery.
            val result = taskRepository.updateTaskStatus(taskId, status)
            if (result.isSuccess) {
                _uiState.update { state ->
                    state.copy(
                        tasks = state.tasks.map { 
                            if (it.id == taskId) it.copy(status = status) 
                            else it 
                        }
                    )
                }
            }
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "更新任务状态失败", error)
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_147c2447f576, error.message)) 
                }
            }
        }
    }
    
    /**
     * 指派配送员
     */
    fun assignDriver(taskId: String, driver: ShopMember) {
        viewModelScope.launch {
            // On success the local copy takes the member's id, realName and phone, the same fields
            // acceptTask writes.
            val result = taskRepository.assignDriver(taskId, driver)
            if (result.isSuccess) {
                _uiState.update { state ->
                    state.copy(
                        tasks = state.tasks.map { 
                            if (it.id == taskId) it.copy(
                                driverId = driver.id,
                                driverName = driver.realName,
                                driverPhone = driver.phone
                            ) else it 
                        },
                        successMessage = "配送员已指派"
                    )
                }
            }
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "指派配送员失败", error)
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_51a8717939a8, error.message)) 
                }
            }
        }
    }
    
    /**
     * 删除任务
     */
    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            // On success the task leaves the list, but any entry under its id in cloudOrdersCache
            // stays.
            val result = taskRepository.deleteTask(taskId)
            if (result.isSuccess) {
                _uiState.update { state ->
                    state.copy(
                        tasks = state.tasks.filter { it.id != taskId },
                        successMessage = "任务已删除"
                    )
                }
            }
            result.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "删除任务失败", error)
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_ed2fce2a442c, error.message)) 
                }
            }
        }
    }
    
    /**
     * 加载任务详情（带商品数据）
     */
    fun loadTaskDetail(taskId: String) {
        // 检查缓存 - 只有当缓存中的数据有商品图片时才使用缓存
        val cachedOrders = _uiState.value.cloudOrdersCache[taskId]
        // Cached orders are reused only when at least one item has a non-blank imageUrl. A cached
        // list without any image, or an empty list, leads to a fresh load.
        val hasImages = cachedOrders?.any { order -> order.items.any { it.imageUrl.isNotBlank() } } ?: false
        
        // 只有缓存数据存在且有图片时才使用缓存
        if (!cachedOrders.isNullOrEmpty() && hasImages) {
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 使用缓存的订单数据（已有图片）: taskId=$taskId, 数量=${cachedOrders.size}")
            _uiState.update { 
                it.copy(cloudOrders = cachedOrders, loadingTaskId = null)
            }
            return
        }
        
        // 检查是否已经在加载中
        if (_uiState.value.loadingTaskId == taskId) {
            android.util.Log.d("DeliveryTaskViewModel", "★★★ 任务 $taskId 正在加载中，跳过重复请求")
            return
        }
        
        // loadingTaskId holds a single task id. A second call for the same task returns early
        // above, while a call for another task overwrites the marker. loadCloudOrders clears it
        // when its own coroutine ends, on both success and failure.
        viewModelScope.launch {
            _uiState.update { it.copy(loadingTaskId = taskId) }
            // A task not in the current list (its detail opened on its own) is fetched and added.
            val task = _uiState.value.tasks.find { it.id == taskId }
                ?: taskRepository.getTaskById(taskId).getOrNull()?.also { fetched ->
                    _uiState.update { it.copy(tasks = it.tasks + fetched) }
                }
            // A task found nowhere clears the loading marker and loads nothing.
            if (task == null) {
                _uiState.update { it.copy(loadingTaskId = null) }
                return@launch
            }
            // No customer fields are passed here, so any fallback order in loadCloudOrders takes
            // its customer data from the first local order.
            loadCloudOrders(
                taskId = taskId,
                orderIds = task.orderIds,
                batchIds = task.batchIds,
                taskBatchItems = task.batchItems
            )
        }
    }
    
    /**
     * 从云端加载订单数据
     * @param orderIds 订单ID列表
     * @param batchIds 批次ID列表
     * @param taskBatchItems 任务中存储的批次商品信息（云端无记录时使用）
     * @param taskCustomerName 任务中存储的客户姓名（云端无记录时使用）
     * @param taskCustomerPhone 任务中存储的客户电话（云端无记录时使用）
     * @param taskCustomerAddress 任务中存储的客户地址（云端无记录时使用）
     */
    private fun loadCloudOrders(
        taskId: String,
        orderIds: List<String>,
        batchIds: List<String> = emptyList(),
        taskBatchItems: List<OrderProductItem> = emptyList(),
        taskCustomerName: String? = null,
        taskCustomerPhone: String? = null,
        taskCustomerAddress: String? = null
    ) {
        // 去重
        val uniqueOrderIds = orderIds.distinct()
        val uniqueBatchIds = batchIds.distinct()
        android.util.Log.d("DeliveryTaskViewModel", "★★★★★ loadCloudOrders 被调用！taskId=$taskId, orderIds: $uniqueOrderIds (原${orderIds.size}个), batchIds: $uniqueBatchIds, taskBatchItems: ${taskBatchItems.size} ★★★★★")
        
        // There are three outcomes. With no cloud orders but task items, one synthetic order is
        // built from the task items and the first local order. With cloud orders and task items,
        // each cloud order's items are replaced by the task items. Otherwise the cloud orders are
        // used as returned.
        viewModelScope.launch {
            try {
                // 先尝试从云端获取订单
                val cloudOrders = taskRepository.getOrdersFromCloud(uniqueOrderIds, uniqueBatchIds)
                // 订单级去重：同一订单多次出现，只保留第一个
                val orderDeduped = cloudOrders.distinctBy { it.orderId }
                android.util.Log.d("DeliveryTaskViewModel", "★★★ loadCloudOrders 结果: 获取到 ${orderDeduped.size} 个订单")
                
                // 如果云端没有数据且有批次商品信息，使用任务中存储的客户信息
                val finalOrders = if (orderDeduped.isEmpty() && taskBatchItems.isNotEmpty()) {
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 云端无订单，使用任务中存储的客户信息")
                    
                    // 从本地获取订单以获取基本信息
                    val firstOrderId = orderIds.firstOrNull()
                    // Customer fields prefer the task arguments, then the local order, then fixed
                    // defaults.
                    val localOrder = if (firstOrderId != null) OrderRepository.getOrderById(firstOrderId) else null
                    
                    val customerName = taskCustomerName ?: localOrder?.customerName ?: "未知客户"
                    val customerPhone = taskCustomerPhone ?: localOrder?.customerPhone ?: ""
                    val customerAddress = taskCustomerAddress ?: localOrder?.address ?: ""
                    
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 客户信息: $customerName, $customerPhone, $customerAddress")
                    
                    // 提取商品ID，从云端产品API获取图片
                    val productIds = taskBatchItems.mapNotNull { it.productId.takeIf { id -> id.isNotBlank() } }
                    // Product info fills specification and imageUrl only when they are non-blank,
                    // and weight only when it is above zero. For example, an info weight of 0.0
                    // keeps an item weight of 1.5.
                    val enrichedBatchItems = if (productIds.isNotEmpty()) {
                        val productsMap = taskRepository.fetchProductsInfo(productIds)
                        android.util.Log.d("DeliveryTaskViewModel", "★★★ 获取到 ${productsMap.size} 个产品信息")
                        taskBatchItems.map { item ->
                            val info = productsMap[item.productId]
                            if (info != null) item.copy(
                                specification = info.specification.ifBlank { item.specification },
                                weight = if (info.weight > 0.0) info.weight else item.weight,
                                imageUrl = info.imageUrl.ifBlank { item.imageUrl }
                            ) else item
                        }
                    } else {
                        taskBatchItems
                    }
                    
                    // The synthetic order uses the first order id, or an empty string when the
                    // task has no orders, and a totalAmount of 0.0 when no local order exists.
                    listOf(TaskOrderItem(
                        taskId = taskId,
                        orderId = orderIds.firstOrNull() ?: "",
                        orderNumber = localOrder?.orderNumber ?: "配送订单",
                        customerName = customerName,
                        customerPhone = customerPhone,
                        address = customerAddress,
                        totalAmount = localOrder?.totalAmount ?: 0.0,
                        items = enrichedBatchItems
                    ))
                } else if (taskBatchItems.isNotEmpty() && orderDeduped.isNotEmpty()) {
                    // 有批次商品信息且有云端订单，从云端产品API获取图片
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 有批次商品和云端订单，从产品API获取图片")
                    
                    // 按 productId 去重
                    val dedupedTaskBatchItems = taskBatchItems.distinctBy { it.productId }
                    // Deduplicating by productId keeps the first line of each product, so two
                    // lines of one product in different units collapse into one.
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 批次商品去重: ${taskBatchItems.size} -> ${dedupedTaskBatchItems.size}")
                    
                    // 获取商品信息（规格、重量、图片）
                    val productIds = dedupedTaskBatchItems.mapNotNull { it.productId.takeIf { id -> id.isNotBlank() } }
                    val productsMap = if (productIds.isNotEmpty()) {
                        taskRepository.fetchProductsInfo(productIds)
                    } else {
                        emptyMap()
                    }
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 获取到 ${productsMap.size} 个产品信息")
                    
                    // 将产品信息填充到批次商品
                    val enrichedBatchItems = dedupedTaskBatchItems.map { item ->
                        val info = productsMap[item.productId]
                        if (info != null) item.copy(
                            specification = info.specification.ifBlank { item.specification },
                            weight = if (info.weight > 0.0) info.weight else item.weight,
                            imageUrl = info.imageUrl.ifBlank { item.imageUrl }
                        ) else item
                    }
                    
                    // 使用云端订单的基本信息（客户信息）
                    val updatedOrders = orderDeduped.map { order ->
                        order.copy(
                            items = enrichedBatchItems,
                            itemCount = enrichedBatchItems.size
                        )
                    }
                    // Every cloud order gets the same item list and itemCount, so with two cloud
                    // orders the task items appear under both.
                    updatedOrders
                } else {
                    // 无批次商品或无云端订单，直接使用云端订单
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 直接使用云端订单")
                    orderDeduped
                }
                
                // 使用新的 Map 实例触发 StateFlow 更新
                val newCache = _uiState.value.cloudOrdersCache.toMutableMap()
                android.util.Log.d("DeliveryTaskViewModel", "★★★ 最终订单数: ${finalOrders.size}, 商品数: ${finalOrders.sumOf { it.items.size }}")
                // This task's cache entry is overwritten on every completed load.
                newCache[taskId] = finalOrders
                _uiState.update { 
                    it.copy(
                        cloudOrders = finalOrders, 
                        cloudOrdersCache = newCache,
                        loadingTaskId = null
                    ) 
                }
            } catch (e: Exception) {
                android.util.Log.e("DeliveryTaskViewModel", "★★★ loadCloudOrders 失败", e)
                
                // 失败时，如果有任务中的批次商品信息，尝试从本地获取订单信息并合并
                if (taskBatchItems.isNotEmpty()) {
                    // The failure path rebuilds the synthetic order from local data only, because
                    // the cloud call is what failed.
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 云端加载失败，从本地获取客户信息并使用batchItems")
                    val firstOrderId = orderIds.firstOrNull()
                    val localOrder = if (firstOrderId != null) OrderRepository.getOrderById(firstOrderId) else null
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 本地订单客户信息: ${localOrder?.customerName}, ${localOrder?.customerPhone}")
                    
                    // 提取商品ID，从云端产品API获取图片（失败时使用原始批次商品）
                    val productIds = taskBatchItems.mapNotNull { it.productId.takeIf { id -> id.isNotBlank() } }
                    // A second failure while enriching is swallowed, so the fallback order still
                    // shows the raw task items.
                    val enrichedBatchItems = try {
                        if (productIds.isNotEmpty()) {
                            val productsMap = taskRepository.fetchProductsInfo(productIds)
                            taskBatchItems.map { item ->
                                val info = productsMap[item.productId]
                                if (info != null) item.copy(
                                    specification = info.specification.ifBlank { item.specification },
                                    weight = if (info.weight > 0.0) info.weight else item.weight,
                                    imageUrl = info.imageUrl.ifBlank { item.imageUrl }
                                ) else item
                            }
                        } else {
                            taskBatchItems
                        }
                    } catch (enrichError: Exception) {
                        taskBatchItems
                    }
                    
                    val fallbackOrder = listOf(TaskOrderItem(
                        taskId = taskId,
                        orderId = orderIds.firstOrNull() ?: "",
                        orderNumber = localOrder?.orderNumber ?: "配送订单",
                        customerName = localOrder?.customerName ?: "未知客户",
                        customerPhone = localOrder?.customerPhone ?: "",
                        address = localOrder?.address ?: "",
                        totalAmount = localOrder?.totalAmount ?: 0.0,
                        items = enrichedBatchItems
                    ))
                    
                    val newCache = _uiState.value.cloudOrdersCache.toMutableMap()
                    newCache[taskId] = fallbackOrder
                    _uiState.update { 
                        it.copy(
                            cloudOrders = fallbackOrder, 
                            cloudOrdersCache = newCache,
                            loadingTaskId = null
                        ) 
                    }
                } else {
                    // Without task items, a failure only clears the marker; cloudOrders and the
                    // cache keep their previous contents.
                    _uiState.update { it.copy(loadingTaskId = null) }
                }
            }
        }
    }
    
    /**
     * 通过批次ID从云端加载订单数据
     */
    private fun loadCloudOrdersByBatchIds(taskId: String, batchIds: List<String>) {
        // Stores the batch-based cloud orders under taskId and clears loadingTaskId. A failure is
        // only logged and changes no state.
        viewModelScope.launch {
            try {
                val cloudOrders = taskRepository.getOrdersFromCloudByBatchIds(batchIds)
                android.util.Log.d("DeliveryTaskViewModel", "通过批次ID从云端加载到 ${cloudOrders.size} 个订单信息")
                // 使用新的 Map 实例触发 StateFlow 更新
                val newCache = _uiState.value.cloudOrdersCache.toMutableMap()
                newCache[taskId] = cloudOrders
                _uiState.update { 
                    it.copy(
                        cloudOrders = cloudOrders, 
                        cloudOrdersCache = newCache,
                        loadingTaskId = null
                    ) 
                }
            } catch (e: Exception) {
                android.util.Log.e("DeliveryTaskViewModel", "通过批次ID加载云端订单失败", e)
            }
        }
    }
    
    /**
     * 后台异步加载客户信息（不阻塞主流程）
     */
    private fun loadCustomerInfoAsync(
        taskId: String, 
        orderId: String, 
        batchItems: List<OrderProductItem>
    ) {
        // Fetches one order and, when the cloud returns it, builds a one-order list from the cloud
        // customer data and the given batch items. An empty cloud result changes nothing.
        viewModelScope.launch {
            try {
                val cloudOrders = taskRepository.getOrdersFromCloud(listOf(orderId), emptyList())
                if (cloudOrders.isNotEmpty()) {
                    val cloudOrder = cloudOrders.first()
                    
                    // 合并：使用批次商品数据 + 云端客户信息 + 云端规格/重量/图片
                    val finalItems = if (batchItems.isNotEmpty()) {
                        // associateBy keeps the last cloud item for each productId. A matching
                        // batch item takes specification, weight and imageUrl from the cloud item
                        // as they are, even when blank or zero, unlike the enrichment in
                        // loadCloudOrders.
                        val cloudItemsMap = cloudOrder.items.associateBy { it.productId }
                        
                        batchItems.map { batchItem ->
                            val cloudItem = cloudItemsMap[batchItem.productId]
                            if (cloudItem != null) {
                                batchItem.copy(
                                    specification = cloudItem.specification,
                                    weight = cloudItem.weight,
                                    imageUrl = cloudItem.imageUrl
                                )
                            } else {
                                batchItem
                            }
                        }
                    } else {
                        cloudOrder.items
                    }
                    
                    val orderWithProductData = TaskOrderItem(
                        taskId = taskId,
                        orderId = orderId,
                        orderNumber = cloudOrder.orderNumber,
                        customerName = cloudOrder.customerName,
                        customerPhone = cloudOrder.customerPhone,
                        address = cloudOrder.address,
                        totalAmount = cloudOrder.totalAmount,
                        items = finalItems
                    )
                    
                    // 更新缓存和 UI
                    val newCache = _uiState.value.cloudOrdersCache.toMutableMap()
                    newCache[taskId] = listOf(orderWithProductData)
                    
                    // loadingTaskId is not touched here, unlike in the other cloud loaders.
                    _uiState.update { 
                        it.copy(
                            cloudOrders = listOf(orderWithProductData),
                            cloudOrdersCache = newCache
                        ) 
                    }
                    
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 后台更新客户信息: ${cloudOrder.customerName}, 使用批次商品数: ${finalItems.size}")
                }
            } catch (e: Exception) {
                android.util.Log.e("DeliveryTaskViewModel", "后台加载客户信息失败", e)
                // 失败时保持配送单列表已显示的商品数据即可
            }
        }
    }

    /**
     * 接单 - 随车配送人员接受任务
     */
    fun acceptTask(taskId: String) {
        // Accepting is two separate repository writes: driver assignment, then ACCEPTED status.
        // Each write is checked. If the status write fails after a successful assignment, the
        // repository keeps the driver assigned while the screen shows the error.
        viewModelScope.launch {
            // 获取当前登录用户ID
            val currentUserId = authRepository.getCurrentUserId()
            if (currentUserId == null) {
                android.util.Log.e("DeliveryTaskViewModel", "接单失败: 未登录")
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_a323ce0e3b6d)) 
                }
                return@launch
            }
            
            // 获取当前用户的配送员信息
            val member = memberRepository.getMemberByUserId(currentUserId).getOrNull()
            // The caller's member record supplies the driver id, name and phone written onto the
            // task.
            if (member == null) {
                android.util.Log.e("DeliveryTaskViewModel", "接单失败: 无法获取配送员信息")
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_27626b1a7752)) 
                }
                return@launch
            }
            
            android.util.Log.d("DeliveryTaskViewModel", "开始接单: taskId=$taskId, driverId=${member.id}, driverName=${member.realName}")
            
            // 指派配送员
            val assignResult = taskRepository.assignDriver(taskId, member)
            
            // A failed Result always carries an exception, so error is set whenever assignment
            // fails.
            if (!assignResult.isSuccess) {
                assignResult.exceptionOrNull()?.let { error ->
                    android.util.Log.e("DeliveryTaskViewModel", "接单失败", error)
                    _uiState.update { 
                        it.copy(error = appString(R.string.auto_l10n_a27c646a3363, error.message)) 
                    }
                }
                return@launch
            }
            
            android.util.Log.d("DeliveryTaskViewModel", "指派配送员成功，开始更新状态")
            
            // 指派成功后更新状态为已接受
            val statusResult = taskRepository.updateTaskStatus(taskId, TaskStatus.ACCEPTED)
            if (statusResult.isSuccess) {
                android.util.Log.d("DeliveryTaskViewModel", "状态更新成功，更新UI")
                // 首先更新当前UI
                _uiState.update { state ->
                    val updatedTask = state.tasks.find { it.id == taskId }?.copy(
                        status = TaskStatus.ACCEPTED,
                        driverId = member.id,
                        driverName = member.realName,
                        driverPhone = member.phone,
                        acceptedAt = System.currentTimeMillis()
                    )
                    if (updatedTask != null) {
                        val updatedTasks = state.tasks.map { task ->
                            if (task.id == taskId) updatedTask else task
                        }
                        // currentTask is patched too when it is the same task, so a detail view
                        // bound to it shows the acceptance.
                        val updatedCurrentTask = if (state.currentTask?.id == taskId) {
                            updatedTask
                        } else state.currentTask
                        
                        state.copy(
                            tasks = updatedTasks,
                            currentTask = updatedCurrentTask,
                            successMessage = "接单成功"
                        )
                    } else {
                        // A task missing from the list still reports success. The loadTasks call
                        // that follows brings fresh data in.
                        android.util.Log.w("DeliveryTaskViewModel", "任务不在本地列表中，刷新任务")
                        state.copy(successMessage = "接单成功")
                    }
                }
                // 立即刷新任务列表以同步状态
                loadTasks()
            }
            statusResult.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "更新状态失败", error)
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_a27c646a3363, error.message)) 
                }
            }
        }
    }
    
    /**
     * 获取未接单的任务数量
     */
    fun getUnacceptedTaskCount(): Int {
        // Counts PUBLISHED tasks in the current snapshot. The number does not update by itself
        // when the state changes later.
        return _uiState.value.tasks.count { it.status == TaskStatus.PUBLISHED }
    }
    
    /**
     * 添加配送凭证
     */
    fun addDeliveryProof(taskId: String, imageUri: String) {
        viewModelScope.launch {
            // The repository returns the whole updated task. It replaces the list entry before its
            // proofs are copied to batches and orders.
            val result = taskRepository.addDeliveryProof(taskId, imageUri)
            result.onSuccess { updatedTask ->
                _uiState.update { state ->
                    state.copy(tasks = state.tasks.map { if (it.id == taskId) updatedTask else it })
                }
                syncProofsToBatchesRealtime(updatedTask)
            }
            result.onFailure { error ->
                android.util.Log.e("DeliveryTaskViewModel", "添加配送凭证失败", error)
                // error takes the raw exception message, so an exception without a message leaves
                // error null.
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }
    
    /**
     * 删除配送凭证
     */
    fun deleteDeliveryProof(taskId: String, proofId: String) {
        viewModelScope.launch {
            val result = taskRepository.deleteDeliveryProof(taskId, proofId)
            result.onSuccess { updatedTask ->
                _uiState.update { state ->
                    state.copy(tasks = state.tasks.map { if (it.id == taskId) updatedTask else it })
                }
                // The same additive sync runs after a deletion, so it can only add proofs that
                // batches still lack.
                syncProofsToBatchesRealtime(updatedTask)
            }
            result.onFailure { error ->
                android.util.Log.e("DeliveryTaskViewModel", "删除配送凭证失败", error)
                _uiState.update { it.copy(error = error.message) }
            }
        }
    }
    
    /**
     * 撤回已上传的配送凭证；结果经 onResult 交回（成功与否、失败信息）。
     */
    suspend fun revokePhotoUpload(proof: TaskDeliveryProof, onResult: (Boolean, String?) -> Unit) {
        // Uses the same repository call as deleteDeliveryProof but skips the batch sync. The
        // outcome goes to onResult instead of the state's error field.
        val result = taskRepository.deleteDeliveryProof(proof.taskId, proof.id)
        result.onSuccess { updatedTask ->
            _uiState.update { state ->
                state.copy(tasks = state.tasks.map { if (it.id == proof.taskId) updatedTask else it })
            }
            onResult(true, null)
        }
        result.onFailure { error ->
            android.util.Log.e("DeliveryTaskViewModel", "撤回配送凭证失败", error)
            onResult(false, "撤回失败: ${error.message}")
        }
    }

    /**
     * 完成配送 - 更新关联批次状态为已送达
     */
    fun completeDelivery(taskId: String) {
        viewModelScope.launch {
            // Only a task already in the list can be completed, and it must have at least one
            // proof.
            val task = _uiState.value.tasks.find { it.id == taskId }
            
            // 检查任务是否存在且有凭证
            if (task == null || task.deliveryProofs.isEmpty()) {
                _uiState.update { 
                    it.copy(error = appString(R.string.auto_l10n_5094f2a39ae6)) 
                }
                return@launch
            }

            // Batch ids may be resolved from local batches rather than task.batchIds. When nothing
            // resolves, the task is not completed.
            val resolvedBatchIds = resolveAssociatedBatchIds(task)
            if (resolvedBatchIds.isEmpty()) {
                _uiState.update {
                    it.copy(error = appString(R.string.auto_l10n_a6b503366847))
                }
                return@launch
            }

            // When resolution changes the ids, the cleaned copy is stored in the task cache and in
            // the list first. For example, batchIds [b1, b1] resolve to [b1], and an empty list
            // can resolve through a local batch.
            val normalizedTask = if (task.batchIds != resolvedBatchIds) {
                task.copy(batchIds = resolvedBatchIds)
            } else {
                task
            }

            if (normalizedTask != task) {
                taskRepository.updateTaskCache(normalizedTask)
                _uiState.update { state ->
                    state.copy(
                        tasks = state.tasks.map { if (it.id == taskId) normalizedTask else it }
                    )
                }
            }
            
            android.util.Log.d("DeliveryTaskViewModel", "完成配送: ${normalizedTask.taskNumber}, 凭证数: ${normalizedTask.deliveryProofs.size}")
            
            // 第一步：更新仓库中的任务状态
            val statusResult = taskRepository.updateTaskStatus(taskId, TaskStatus.COMPLETED)
            // A failed status write stops here, so no batch is touched. The batch id correction
            // above has already been saved.
            statusResult.exceptionOrNull()?.let { error ->
                android.util.Log.e("DeliveryTaskViewModel", "更新任务状态失败", error)
                _uiState.update {
                    it.copy(error = appString(R.string.auto_l10n_147c2447f576, error.message))
                }
                return@launch
            }
            
            // 第二步：更新任务状态为已完成
            _uiState.update { state ->
                state.copy(
                    tasks = state.tasks.map { 
                        // The task is shown as COMPLETED only after the repository call above
                        // succeeds.
                        if (it.id == taskId) it.copy(
                            status = TaskStatus.COMPLETED, 
                            completedAt = System.currentTimeMillis(),
                            updatedAt = System.currentTimeMillis()
                        ) else it
                    },
                    successMessage = "配送已完成"
                )
            }
            
            // 第三步：同步凭证到对应的配送批次
            syncProofsToBatches(normalizedTask)
        }
    }
    
    /**
     * 同步配送凭证到对应的配送批次，并更新批次状态为已送达
     */
    private suspend fun syncProofsToBatches(task: DeliveryTask) {
        // Runs in the caller's coroutine, and every exception is caught and logged. If syncing
        // stops partway, completeDelivery keeps its success message.
        try {
            val batchIds = resolveAssociatedBatchIds(task)
            android.util.Log.d("DeliveryTaskViewModel", "同步凭证到批次: taskId=${task.id}, batchIds=$batchIds, orderIds=${task.orderIds}")
            if (batchIds.isEmpty()) {
                android.util.Log.w("DeliveryTaskViewModel", "同步凭证到批次失败：未解析到关联批次 taskId=${task.id}")
                return
            }
            
            // photoUrl prefers the uploaded imageUrl and falls back to the local imageUri, and a
            // blank description becomes a fixed note. The batchId set here is replaced for each
            // batch below.
            val proofs = task.deliveryProofs.map { proof ->
                val targetBatchId = batchIds.firstOrNull() ?: ""
                DeliveryProof(
                    id = proof.id,
                    batchId = targetBatchId,
                    photoUrl = proof.imageUrl ?: proof.imageUri,
                    uploadTime = proof.createdAt,
                    location = proof.location ?: "",
                    note = proof.description.takeIf { it.isNotBlank() } ?: "配送凭证",
                    type = proof.type.displayName
                )
            }
            
            // 统一遍历处理后续状态
            for (batchId in batchIds) {
                // Every resolved batch found locally is rewritten. actualDeliveryTime is reset to
                // now even for batches already DELIVERED, and driverName replaces deliveryPerson
                // when present.
                val batch = DeliveryRepository.getDeliveryBatchById(batchId)
                if (batch == null) {
                    android.util.Log.w("DeliveryTaskViewModel", "同步凭证到批次失败：未找到批次 batchId=$batchId")
                    continue
                }

                // Proofs are matched by id, so a second run of this sync appends nothing new.
                val existingProofIds = batch.deliveryProofs.map { it.id }.toSet()
                val missingProofs = proofs
                    .filter { it.id !in existingProofIds }
                    .map { proof -> proof.copy(batchId = batchId) }

                // Existing proofs keep their order and new ones are appended. When the batch is
                // written back below, delivered quantities are counted again only for a batch
                // that was already DELIVERED before this call.
                val updatedProofs = batch.deliveryProofs + missingProofs

                // 准备批次信息
                val updatedBatch = batch.copy(
                    deliveryPerson = task.driverName ?: batch.deliveryPerson,
                    actualDeliveryTime = Instant.now(),
                    deliveryProofs = updatedProofs,
                    taskId = task.id
                )

                // 写回本地批次
                DeliveryRepository.addDeliveryBatch(updatedBatch, skipDeliveredUpdate = batch.deliveryStatus != DeliveryStatus.DELIVERED)
                
                // 只有状态从未送达变成已送达时才更新批次状态
                if (batch.deliveryStatus != DeliveryStatus.DELIVERED) {
                    // Only a batch that was not yet DELIVERED gets a status change. The batch,
                    // with its proofs, actualDeliveryTime and taskId, was written just above, so those
                    // persist even if this update fails.
                    val statusResult = DeliveryRepository.updateDeliveryStatusAuthoritatively(
                        context = context,
                        batchId = batchId,
                        status = DeliveryStatus.DELIVERED
                    )
                    android.util.Log.i(
                        "DeliveryTaskViewModel",
                        "批次完成配送状态同步结果: batchId=$batchId, success=$statusResult"
                    )
                    // A failed authoritative update shows the repository's last status message as
                    // the error. After a successful update, the ERP outbound bill is created only
                    // when ApiConfig.isConfigured() is false.
                    if (!statusResult) {
                        _uiState.update {
                            it.copy(error = DeliveryRepository.getLastStatusUpdateMessage())
                        }
                    } else if (!ApiConfig.isConfigured()) {
                        // 单机模式：状态更新成功后，主动触发 ERP 出库
                        try {
                            // The order is found through the batch's orderId. Errors are caught
                            // here, so one batch's outbound failure does not stop the loop over
                            // the remaining batches.
                            val order = OrderRepository.getOrderById(updatedBatch.orderId)
                            if (order != null) {
                                val outboundSuccess = ErpIntegration.createOutboundBillForDelivery(order, batchId)
                                android.util.Log.i(
                                    "DeliveryTaskViewModel",
                                    "单机 ERP 自动出库结果: orderId=${order.id}, batchId=$batchId, success=$outboundSuccess"
                                )
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("DeliveryTaskViewModel", "单机 ERP 自动出库异常", e)
                        }
                    }
                } else {
                    android.util.Log.i(
                        "DeliveryTaskViewModel",
                        "批次已是已送达，仅同步凭证: batchId=$batchId"
                    )
                }
            }
            
            viewModelScope.launch {
                android.util.Log.d("DeliveryTaskViewModel", "任务=${task.id} 配送凭证已同步到关联配送批次")
            }
            
            android.util.Log.i("DeliveryTaskViewModel", "配送凭证及其关联状态同步完成")
            
        } catch (e: Exception) {
            android.util.Log.e("DeliveryTaskViewModel", "同步配送凭证失败", e)
        }
    }

    /**
     * 实时同步凭证到配送批次（不改变批次状态，仅同步图片）
     */
    private fun syncProofsToBatchesRealtime(task: DeliveryTask) {
        // Unlike syncProofsToBatches, this never changes a batch's delivery status or actualDeliveryTime.
        // It only adds proofs, so a proof deleted from the task stays on any batch that already
        // holds it.
        try {
            // Not suspend, and its whole body is wrapped in try, so callers run it inline right
            // after a proof change. With no resolved batch ids, the batch loop does nothing.
            val batchIds = resolveAssociatedBatchIds(task)
            android.util.Log.d("DeliveryTaskViewModel", "实时同步凭证到批次: taskId=${task.id}, batchIds=$batchIds, 凭证数=${task.deliveryProofs.size}")

            // This is the same proof mapping as in syncProofsToBatches. The placeholder batchId
            // is replaced for each batch.
            val proofs = task.deliveryProofs.map { proof ->
                val targetBatchId = batchIds.firstOrNull() ?: ""
                DeliveryProof(
                    id = proof.id,
                    batchId = targetBatchId,
                    photoUrl = proof.imageUrl ?: proof.imageUri,
                    uploadTime = proof.createdAt,
                    location = proof.location ?: "",
                    note = proof.description.takeIf { it.isNotBlank() } ?: "配送凭证",
                    type = proof.type.displayName
                )
            }

            for (batchId in batchIds) {
                // Batches missing locally are skipped. A batch is rewritten only when it lacks at
                // least one proof, so repeated calls write nothing.
                val batch = DeliveryRepository.getDeliveryBatchById(batchId) ?: continue

                val existingIds = batch.deliveryProofs.map { proof -> proof.id }.toSet()
                val missingProofs = proofs
                    .filterNot { proof -> existingIds.contains(proof.id) }
                    .map { proof -> proof.copy(batchId = batchId) }

                if (missingProofs.isNotEmpty()) {
                    val updatedProofs = batch.deliveryProofs + missingProofs
                    val updatedBatch = batch.copy(
                        deliveryPerson = task.driverName ?: batch.deliveryPerson,
                        deliveryProofs = updatedProofs,
                        taskId = task.id
                    )

                    // 写回本地批次凭证
                    DeliveryRepository.addDeliveryBatch(updatedBatch)
                    android.util.Log.i("DeliveryTaskViewModel", "★★★ 实时同步凭证到批次成功: batchId=$batchId, 新增凭证数=${missingProofs.size}")
                }
            }

            // Orders keep their own deliveryBatches list. It is brought up to date here by the
            // same missing-proof rule.
            val mergedOrderIds: List<String> = task.orderIds

            mergedOrderIds.forEach orderLoop@{ orderId ->
                val order = OrderRepository.getOrderById(orderId) ?: return@orderLoop
                var updated = false
                val updatedBatches = order.deliveryBatches.map batchLoop@{ batch ->
                    val shouldSync = batch.taskId == task.id || batch.id in batchIds
                    if (!shouldSync) return@batchLoop batch

                    val existingIds = batch.deliveryProofs.map { proof -> proof.id }.toSet()
                    val missingProofs = proofs
                        .filterNot { proof -> existingIds.contains(proof.id) }
                        .map { proof -> proof.copy(batchId = batch.id) }

                    if (missingProofs.isNotEmpty()) {
                        updated = true
                        val updatedProofs = batch.deliveryProofs + missingProofs
                        batch.copy(
                            deliveryPerson = task.driverName ?: batch.deliveryPerson,
                            deliveryProofs = updatedProofs,
                            taskId = task.id
                        )
                    } else {
                        batch
                    }
                }

                // The order is written back only if at least one of its batches changed.
                if (updated) {
                    val updatedOrder = order.copy(deliveryBatches = updatedBatches)
                    OrderRepository.updateOrder(updatedOrder)
                    android.util.Log.i("DeliveryTaskViewModel", "★★★ 实时同步凭证到订单批次: orderId=$orderId")
                }
            }

        } catch (e: Exception) {
            android.util.Log.e("DeliveryTaskViewModel", "实时同步凭证失败", e)
        }
    }

    
    /**
     * 清除错误消息
     */
    fun clearError() {
        // Clearing error lets a later identical message count as a new state, because StateFlow
        // does not emit a value equal to the current one.
        _uiState.update { it.copy(error = null) }
    }
    
    /**
     * 清除成功消息
     */
    fun clearSuccessMessage() {
        // Clearing the message likewise lets the same success text appear again on the next
        // action.
        _uiState.update { it.copy(successMessage = null) }
    }

    companion object {
        private const val TAG = "DeliveryTaskViewModel"
    }
}
