/*
 * Decides whether the shop may create another product, customer or order. checkLimit first asks
 * the backend through subscriptionRepository.checkLimit and returns that answer unchanged. When
 * the backend gives no value, it falls back to a cached subscription status and to counts from the
 * local repositories. It refreshes that status when it is missing or more than ten minutes old. A
 * paid, unexpired status means no limit, and otherwise creation stops at five. The cache lives in
 * the companion, so every instance shares it, and isPaidUser stays false until some refresh has
 * succeeded.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.util.Log

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.SubscriptionRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 订阅限制检查器
 *
 * 功能：
 * 1. 从后端API查询订阅状态
 * 2. 检查创建商品/客户/订单前是否超限：
 *    - 优先通过后端API检查
 *    - API失败时按缓存的订阅状态本地检查（已订阅无限制，未订阅最多5个）
 * 3. 缓存订阅状态，避免频繁网络请求
 *
 * 使用方式：
 * - checker.checkCanCreateProduct() → 返回 LimitCheckResult
 * - checker.refreshSubscriptionStatus() → 刷新缓存的订阅状态
 * - SubscriptionLimitChecker.isPaidUser() → 是否已订阅付费版
 */
class SubscriptionLimitChecker(
    private val subscriptionRepository: SubscriptionRepository
) {

    companion object {
        // 未订阅用户免费版本限额
        private const val FREE_MAX_PRODUCTS = 5      // 未订阅：最多5个商品
        private const val FREE_MAX_CUSTOMERS = 5     // 未订阅：最多5个客户
        private const val FREE_MAX_ORDERS = 5        // 未订阅：最多5个订单

        private const val TAG = "SubLimitChecker"

        /** 缓存的订阅状态（TTL 10分钟） */
        @Volatile
        private var cachedStatus: SubscriptionStatusResponse? = null
        /**
         * Epoch millis of the last successful refresh; 0 means none, so the age check in
         * checkLimit treats it as expired.
         */
        @Volatile
        private var lastRefreshTime: Long = 0
        /**
         * The age must exceed this strictly: a status exactly 600000 ms old still counts as fresh.
         */
        private const val CACHE_TTL_MS = 600_000L // 10分钟

        /**
         * 判断当前登录用户是否已订阅付费套餐（从缓存读取）
         * 不涉及网络请求
         */
        fun isPaidUser(): Boolean {
            // A null cache means there was never a successful refresh, or clearCache ran; either
            // way the user is treated as unpaid.
            val status = cachedStatus ?: return false
            return status.hasSubscription && !status.isExpired
        }

        /**
         * 清除缓存
         */
        fun clearCache() {
            // Resetting both fields makes the next fallback in checkLimit refresh before it
            // decides.
            cachedStatus = null
            lastRefreshTime = 0
            Log.d(TAG, "订阅状态缓存已清除")
        }
    }

    /**
     * 限制检查结果
     */
    data class LimitCheckResult(
        val canCreate: Boolean,             // 是否可以创建
        val limitType: LimitType,           // 限制类型
        val currentCount: Int,              // 当前数量
        val maxCount: Int,                  // 最大限制（-1表示无限制）
        val isFreeVersion: Boolean,         // 是否受限（true=有限制，false=无限制）
        val message: String                 // 用户提示消息
    )

    /**
     * 限制类型枚举
     */
    enum class LimitType {
        PRODUCTS,    // 商品
        CUSTOMERS,   // 客户
        ORDERS       // 订单
    }

    // ========== 公开API ==========

    /**
     * 刷新订阅状态缓存（从后端获取）
     */
    suspend fun refreshSubscriptionStatus(): Unit = withContext(Dispatchers.IO) {
        try {
            val shopId = MerchantApplication.getCurrentShopId()
            val token = ApiConfig.accessToken

            // With no token, the previous cachedStatus and lastRefreshTime are kept, so a stale
            // status may still be used.
            if (token.isNullOrBlank()) {
                Log.w(TAG, "刷新订阅状态: 无token，跳过")
                return@withContext
            }

            Log.d(TAG, "★ 开始从后端刷新订阅状态... shopId=$shopId")

            val result = subscriptionRepository.getSubscriptionStatus(shopId, token)
            // Only a successful result updates the cache and its timestamp; a failure keeps the
            // old status and leaves it due for another refresh.
            result.getOrNull()?.let { status ->
                cachedStatus = status
                lastRefreshTime = System.currentTimeMillis()
                Log.d(TAG, "★ 订阅状态刷新成功: hasSubscription=${status.hasSubscription}, " +
                    "isExpired=${status.isExpired}, plan=${status.plan?.name}, " +
                    "daysRemaining=${status.daysRemaining}")
            } ?: run {
                Log.e(TAG, "★ 订阅状态刷新失败: ${result.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so callers learn the outcome only by reading
            // cachedStatus afterwards.
            Log.e(TAG, "★ 刷新订阅状态异常", e)
        }
    }

    /**
     * 检查是否可以创建商品
     *
     * @param shopId 未使用
     * @param token 未使用
     * @param context 未使用
     * @return LimitCheckResult（包含限制信息）
     */
    suspend fun checkCanCreateProduct(
        shopId: String?, token: String?, context: Context?
    ): LimitCheckResult = withContext(Dispatchers.IO) {
        // The shopId, token and context arguments are ignored; the result depends only on
        // limitType and the shared cache.
        return@withContext checkLimit(LimitType.PRODUCTS)
    }

    /**
     * 检查是否可以创建客户
     */
    suspend fun checkCanCreateCustomer(
        shopId: String?, token: String?, context: Context?
    ): LimitCheckResult = withContext(Dispatchers.IO) {
        return@withContext checkLimit(LimitType.CUSTOMERS)
    }

    /**
     * 检查是否可以创建订单
     */
    suspend fun checkCanCreateOrder(
        shopId: String?, token: String?, context: Context?
    ): LimitCheckResult = withContext(Dispatchers.IO) {
        return@withContext checkLimit(LimitType.ORDERS)
    }

    // ========== 内部实现 ==========

    /**
     * 核心限制检查逻辑
     *
     * 流程：
     * 1. 优先调用后端接口检查限制
     * 2. 如果API失败，回退到本地Repository统计（兜底）
     * 3. 根据订阅状态+限制数量返回结果
     */
    private suspend fun checkLimit(limitType: LimitType): LimitCheckResult {
        try {
            // 1. 尝试通过API检查限制
            val entity = when (limitType) {
                LimitType.PRODUCTS -> "products"
                LimitType.CUSTOMERS -> "customers"
                LimitType.ORDERS -> "orders"
            }

            // The entity name is passed to the backend as the only input; the shop and token are
            // not passed here.
            val apiResult = subscriptionRepository.checkLimit(entity)
            // Any successful response is returned as is, including the server's maxCount and
            // message, and the local rules below are skipped.
            apiResult.getOrNull()?.let { response ->
                return LimitCheckResult(
                    canCreate = response.canCreate,
                    limitType = limitType,
                    currentCount = response.currentCount,
                    maxCount = response.maxCount,
                    isFreeVersion = response.isFreeVersion,
                    message = response.message
                )
            }

            // 2. API失败，使用本地数据和缓存的订阅状态
            val now = System.currentTimeMillis()
            // 如果缓存过期或没有缓存，尝试刷新
            if (cachedStatus == null || (now - lastRefreshTime) > CACHE_TTL_MS) {
                Log.d(TAG, "缓存过期或无缓存，尝试刷新订阅状态...")
                // The refresh can fail silently, and then the status read below may still be null
                // or stale.
                refreshSubscriptionStatus()
            }

            val status = cachedStatus
            // A null status counts as unpaid.
            val isPaid = status?.let { it.hasSubscription && !it.isExpired } ?: false
            Log.d(TAG, "订阅检查: isPaid=$isPaid, cachedStatus=${status != null}, " +
                "hasSubscription=${status?.hasSubscription}, isExpired=${status?.isExpired}")

            if (isPaid) {
                // 已付费用户：获取本地数量，返回无限制
                val (currentCount, typeName) = getLocalCount(limitType)
                Log.d(TAG, "★ 付费用户，$typeName 无限制（当前: $currentCount）")
                // A maxCount of -1 marks the result as unlimited; currentCount is still the local
                // count.
                return LimitCheckResult(
                    canCreate = true,
                    limitType = limitType,
                    currentCount = currentCount,
                    maxCount = -1,
                    isFreeVersion = false,
                    message = ""
                )
            }

            // 3. 未付费用户：本地数量限制为5个
            val (currentCount, typeName) = getLocalCount(limitType)
            // This one limit applies to all three types, whichever limitType was asked for.
            val limit = FREE_MAX_PRODUCTS  // 商品/客户/订单都是5个
            // Example: 4 existing items gives 4 < 5, so creation is allowed; 5 items is refused.
            val canCreate = currentCount < limit

            // A message is built only on refusal, formatted with the limit and the localized type
            // name.
            val message = if (canCreate) "" else appString(
                R.string.auto_l10n_26cec9241ff4,
                limit, typeName
            )

            Log.d(TAG, "★ 免费版限制: $typeName 当前=$currentCount, 限制=$limit, 可创建=$canCreate")

            return LimitCheckResult(
                canCreate = canCreate,
                limitType = limitType,
                currentCount = currentCount,
                maxCount = limit,
                isFreeVersion = true,
                message = message
            )

        } catch (e: Exception) {
            // Any exception from the backend call, the cache check or the counting falls back to
            // the free limit, even when the cached status is paid.
            Log.e(TAG, "检查限制异常，按免费版处理", e)
            // 出错时安全处理：按免费版限制处理
            val (currentCount, typeName) = getLocalCount(limitType)
            val canCreate = currentCount < FREE_MAX_PRODUCTS
            val message = if (canCreate) "" else appString(
                R.string.auto_l10n_26cec9241ff4,
                FREE_MAX_PRODUCTS, typeName
            )
            return LimitCheckResult(
                canCreate = canCreate,
                limitType = limitType,
                currentCount = currentCount,
                maxCount = FREE_MAX_PRODUCTS,
                isFreeVersion = true,
                message = message
            )
        }
    }

    /**
     * 获取本地实际数据数量（兜底用）
     * @return Pair<数量, 类型名称>
     */
    private fun getLocalCount(limitType: LimitType): Pair<Int, String> {
        return when (limitType) {
            LimitType.PRODUCTS -> {
                // These counts come only from the local repositories, so they can differ from the
                // server's counts returned above.
                val count = ProductRepository.getAllProducts().size
                Pair(count, "商品")
            }
            LimitType.CUSTOMERS -> {
                // The unfiltered list is counted, so every customer held locally counts toward the
                // limit.
                val count = CustomerRepository.getAllCustomersUnfiltered().size
                Pair(count, "客户")
            }
            LimitType.ORDERS -> {
                val count = OrderRepository.getAllOrders().size
                Pair(count, "订单")
            }
        }
    }
}
