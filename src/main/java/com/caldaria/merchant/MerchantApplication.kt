/*
 * Runs application-wide startup in two stages. onCreate always stores the shared instance and sets
 * up logging and base preferences. It then runs the consent-gated stage only when
 * PrivacyConsentManager reports the current privacy version as accepted; otherwise that stage
 * waits for an explicit call to initializeAfterPrivacyConsentIfNeeded. The gated stage reloads
 * local repositories, enables the location, map and push SDKs, and schedules reminder and upload
 * workers. It also launches a coroutine that loads the logged-in user's data and reconciles
 * orders, stock-out records, deliveries, inventory and subscription status. Companion getters
 * reach the current user and shop through a Hilt entry point on the stored instance.
 */
package com.caldaria.merchant

import android.util.Log
import androidx.multidex.MultiDexApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ProductSyncOutbox
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.ShopOperatorIdentity
import com.caldaria.merchant.data.repository.DataMigrationHelper
import com.caldaria.merchant.data.repository.DeliveryAutoSaveHelper
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.SpecificationManager
import com.caldaria.merchant.data.repository.StockOutRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.data.repository.erp.DepotRepository
import com.caldaria.merchant.data.repository.erp.MaterialCurrentStockRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.push.VivoPushManager
import com.caldaria.merchant.service.BaiduFieldLocationService
import com.caldaria.merchant.service.SystemTextToSpeechService
import com.caldaria.merchant.utils.AgriServiceMediaUploadWorker
import com.caldaria.merchant.utils.AgriServiceReminderWorker
import com.caldaria.merchant.utils.AppLogger
import com.caldaria.merchant.utils.ExpiryReminderWorker
import com.caldaria.merchant.utils.PrivacyConsentManager
import com.caldaria.merchant.utils.SharedPrefsHelper
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import com.baidu.mapapi.SDKInitializer
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用 Application 类
 * 负责应用级别的初始化工作
 */
@HiltAndroidApp(MultiDexApplication::class)
class MerchantApplication : Hilt_MerchantApplication() {
    @Volatile
    private var privacyApprovedInitCompleted = false

    /**
     * Static access points for code without a Context. Every lookup goes through instance, which
     * is only assigned in onCreate.
     */
    companion object {
        /**
         * Application 实例（用于在非 Context 环境中获取 Application）
         */
        @get:JvmName("instanceValue")
        var instance: MerchantApplication? = null
            /**
             * Only this class assigns the instance. Until onCreate runs, instance is null and the
             * user and shop getters below return null.
             */
            private set

        /**
         * The property getter above is renamed to instanceValue on the JVM, so it does not compile
         * to a second getInstance() that clashes with this function.
         */
        fun getInstance(): MerchantApplication? = instance

        /** Property forms of the getters below, read that way by most callers. */
        @get:JvmName("currentUserIdValue")
        val currentUserId: String? get() = getCurrentUserId()

        /**
         * Renamed JVM getter, as with instanceValue, so this property and getCurrentShopId() do
         * not both compile to getCurrentShopId; the same holds for the user ID and display name
         * properties.
         */
        @get:JvmName("currentShopIdValue")
        val currentShopId: String? get() = getCurrentShopId()

        @get:JvmName("currentUserDisplayNameValue")
        val currentUserDisplayName: String get() = getCurrentUserDisplayName()
        
        /**
         * 获取当前登录用户的 ID
         * @return 用户ID，如果未登录或获取失败则返回 null
         */
        fun getCurrentUserId(): String? {
            // Any exception from the entry point lookup or the repository is logged and turned
            // into null. A failure therefore looks the same to callers as a logged-out state.
            return try {
                // When instance is still null, the let body is skipped and the function returns
                // null without touching Hilt.
                instance?.let { app ->
                    // 使用 Hilt EntryPoint 获取 AuthRepository
                    val entryPoint = EntryPointAccessors.fromApplication(
                        app.applicationContext,
                        AuthRepositoryEntryPoint::class.java
                    )
                    // The repository is fetched from the Hilt component on each call and is not
                    // cached in this class.
                    val authRepository = entryPoint.authRepository()
                    authRepository.getCurrentUserId()
                }
            } catch (e: Exception) {
                AppLogger.e("MerchantApplication", e) { "获取用户ID失败" }
                null
            }
        }

        /**
         * 获取当前操作人姓名（用于记录操作人）
         * @return 用户名，如果获取失败则返回"店员"
         */
        fun getCurrentUserDisplayName(): String {
            // If ShopOperatorIdentity.current() throws, the fixed fallback name is returned
            // instead, so the result is never null.
            return try {
                ShopOperatorIdentity.current().name
            } catch (e: Exception) {
                AppLogger.e("MerchantApplication", e) { "获取用户名称失败" }
                "店员"
            }
        }
        
        /**
         * 获取当前店铺 ID
         * @return 店铺ID，如果未登录或获取失败则返回 null
         */
        fun getCurrentShopId(): String? {
            // Same lookup path and null rules as getCurrentUserId, but it reads the shop ID.
            return try {
                instance?.let { app ->
                    val entryPoint = EntryPointAccessors.fromApplication(
                        app.applicationContext,
                        AuthRepositoryEntryPoint::class.java
                    )
                    val authRepository = entryPoint.authRepository()
                    authRepository.getCurrentShopId()
                }
            } catch (e: Exception) {
                AppLogger.e("MerchantApplication", e) { "获取店铺ID失败" }
                null
            }
        }
    }
    
    /**
     * Steps that don't depend on privacy consent run on every launch, in this order: instance,
     * logger, compat instance, then preferences.
     */
    override fun onCreate() {
        super.onCreate()

        // ========== 保留启动阶段与隐私协议无关的核心初始化 ==========

        // 保存 Application 实例
        instance = this

        // 初始化日志管理器
        AppLogger.init(this)

        // 初始化 CaldaRiaApp（复用同一个 instance）
        CaldaRiaApp.setCompatInstance(this)

        // ========== 步骤1: 初始化 SharedPrefsHelper ==========
        AppLogger.d("MerchantApplication") { "初始化SharedPrefsHelper" }
        // Base preference setup happens on every launch; business storage is only opened later, in
        // the gated stage.
        SharedPrefsHelper.init(this)

        // If consent was accepted in an earlier session, the gated stage runs right here on the
        // main thread. Otherwise, no business data or third-party SDK is started until
        // initializeAfterPrivacyConsentIfNeeded is called.
        if (PrivacyConsentManager.hasAcceptedCurrentVersion(this)) {
            initializeAfterPrivacyConsentIfNeeded()
        } else {
            AppLogger.i("MerchantApplication") { "隐私协议未同意，跳过启动阶段的业务数据和第三方SDK初始化" }
        }
    }

    override fun onTerminate() {
        // 仅在模拟器环境中调用
        super.onTerminate()
        // 注意：真机不会调用此方法，不需要在此处停止服务和保存状态
    }

    /**
     * 仅在用户同意隐私协议后，走完业务数据与第三方 SDK 的初始化流程。
     * 用 synchronized + 完成标记保证只执行一次。
     */
    fun initializeAfterPrivacyConsentIfNeeded() {
        // Fast path without locking once the stage has completed.
        if (privacyApprovedInitCompleted) {
            return
        }

        // Double-checked locking: a thread that passed the first check while another was still
        // running the stage rechecks here, so the stage does not run twice.
        synchronized(this) {
            if (privacyApprovedInitCompleted) {
                return
            }

            AppLogger.d("MerchantApplication") { "开始执行隐私同意后的初始化流程" }

            // Business storage is prepared before the outbox migration and the repository reloads
            // that follow it.
            SharedPrefsHelper.initializeBusinessStorage(this)
            ProductSyncOutbox.migrateLegacyEntries()
            OrderRepository.reloadDeletedOrderIdsFromLocalStorage()
            StockRepository.reloadFromLocalStorage()
            PurchaseBatchRepository.reloadFromLocalStorage()

            // The privacy agreement is passed to the location service, and to SDKInitializer
            // before initialize is called. A failure of the map SDK is logged and does not stop
            // the remaining steps.
            BaiduFieldLocationService.agreePrivacy(true)
            runCatching {
                SDKInitializer.setAgreePrivacy(this@MerchantApplication, true)
                SDKInitializer.initialize(this@MerchantApplication)
            }.onFailure { e ->
                AppLogger.e("MerchantApplication", e) { "百度地图 SDK 初始化失败" }
            }
            // Push setup runs only on this consent-gated path, never from onCreate directly.
            VivoPushManager.initializeAfterPrivacyConsent(this@MerchantApplication)

            // ========== 步骤2: 初始化 DeliveryAutoSaveHelper ==========
            AppLogger.d("MerchantApplication") { "初始化DeliveryAutoSaveHelper" }
            DeliveryAutoSaveHelper.init(this@MerchantApplication)

            // ========== 步骤3: 初始化 SpecificationManager ==========
            AppLogger.d("MerchantApplication") { "初始化SpecificationManager" }
            SpecificationManager.initialize()

            // ========== 步骤4: 检查并加载用户数据 ==========
            checkAndLoadUserData()

            // ========== 步骤5: 初始化自动备份功能 ==========
            initAutoBackup()

            // ========== 步骤6: 初始化支付提醒功能 ==========
            initPaymentReminder()

            // ========== 步骤6.1: 初始化到期提醒功能 ==========
            initExpiryReminder()

            // ========== 步骤6.2: 初始化农技服务回访提醒功能 ==========
            initAgriServiceReminder()

            // ========== 步骤6.3: 初始化农技服务视频上传任务 ==========
            AgriServiceMediaUploadWorker.schedule(this@MerchantApplication)

            // ========== 步骤7: 初始化系统TTS语音引擎 ==========
            initSystemTTS()

            // ========== 步骤9: 初始化智谱GLM-4V图片理解服务 ==========
            initSparkImageRecognition()

            // Set only after every step has returned. If a step throws out of the block, the flag
            // stays false and a later call reruns the whole stage. The coroutine launched by
            // checkAndLoadUserData may still be running when the flag is set.
            privacyApprovedInitCompleted = true
            AppLogger.i("MerchantApplication") { "隐私同意后的初始化流程完成" }
        }
    }
    
    /**
     * 初始化自动备份功能
     */
    private fun initAutoBackup() {
        // A scheduling failure is logged and swallowed, so the reminder, worker and TTS steps
        // after it still run.
        try {
            AppLogger.d("MerchantApplication") { "初始化自动备份功能..." }
            com.caldaria.merchant.utils.AutoBackupWorker.scheduleAutoBackup(this)
            AppLogger.d("MerchantApplication") { "自动备份初始化完成" }
        } catch (e: Exception) {
            AppLogger.e("MerchantApplication", e) { "初始化自动备份失败" }
        }
    }

    /**
     * 初始化支付提醒功能
     */
    private fun initPaymentReminder() {
        // Schedules the daily check and also runs one right away, so a reminder that is already
        // due does not wait for the first scheduled run. Failures are only logged.
        try {
            AppLogger.d("MerchantApplication") { "初始化支付提醒功能..." }
            // 调度每日检查任务
            com.caldaria.merchant.utils.PaymentReminderWorker.schedule(this)
            // 立即执行一次检查
            com.caldaria.merchant.utils.PaymentReminderWorker.checkNow(this)
            AppLogger.d("MerchantApplication") { "支付提醒初始化完成" }
        } catch (e: Exception) {
            AppLogger.e("MerchantApplication", e) { "初始化支付提醒失败" }
        }
    }

    /**
     * 加载持久化数据
     * 恢复之前保存的商品、订单、客户、配送数据
     */
    private fun loadPersistedData() {
        loadProductData()
        loadOrderData()
        loadCustomerData()
        loadDeliveryData()
    }
    
    /**
     * 加载商品数据
     */
    private fun loadProductData() {
        try {
            Log.d("MerchantApplication", "开始加载商品数据...")
            val products = SharedPrefsHelper.loadProducts()
            if (products.isNotEmpty()) {
                products.forEach { product ->
                    ProductRepository.addProduct(product, queueForSync = false)
                }
                Log.d("MerchantApplication", "成功加载 ${products.size} 个商品")
            }
        } catch (e: Exception) {
            Log.e("MerchantApplication", "加载商品数据失败", e)
        }
    }
    
    /**
     * 加载订单数据
     */
    private fun loadOrderData() {
        try {
            Log.d("MerchantApplication", "开始加载订单数据...")
            val orders = SharedPrefsHelper.loadOrders()
            if (orders.isNotEmpty()) {
                Log.d("MerchantApplication", "成功加载 ${orders.size} 个订单")
            }
        } catch (e: Exception) {
            Log.e("MerchantApplication", "加载订单数据失败", e)
        }
    }
    
    /**
     * 初始化到期提醒功能
     */
    private fun initExpiryReminder() {
        // Same schedule-then-check-now pattern as the payment reminder; an exception from either
        // call is logged and startup continues.
        try {
            Log.d("MerchantApplication", "初始化到期提醒功能...")
            // 调度每日检查任务
            ExpiryReminderWorker.schedule(this)
            // 立即执行一次检查
            ExpiryReminderWorker.checkNow(this)
            Log.d("MerchantApplication", "到期提醒初始化完成")
        } catch (e: Exception) {
            Log.e("MerchantApplication", "初始化到期提醒失败", e)
        }
    }

    /**
     * Same schedule-then-check-now pattern, for agricultural service follow-up reminders, with no
     * progress logging.
     */
    private fun initAgriServiceReminder() {
        try {
            AgriServiceReminderWorker.schedule(this)
            AgriServiceReminderWorker.checkNow(this)
        } catch (e: Exception) {
            Log.e("MerchantApplication", "初始化农技服务回访提醒失败", e)
        }
    }

    /**
     * 加载客户数据
     */
    private fun loadCustomerData() {
        try {
            Log.d("MerchantApplication", "开始加载客户数据...")
            val customers = SharedPrefsHelper.loadCustomers()
            com.caldaria.merchant.data.repository.CustomerRepository.loadFromPersistence(customers)
            Log.d("MerchantApplication", "客户数据加载完成")
        } catch (e: Exception) {
            Log.e("MerchantApplication", "加载客户数据失败", e)
        }
    }
    
    /**
     * 加载配送数据
     */
    private fun loadDeliveryData() {
        try {
            Log.d("MerchantApplication", "开始加载配送数据...")
            com.caldaria.merchant.data.repository.DeliveryRepository.initialize()
            Log.d("MerchantApplication", "配送数据加载完成")
        } catch (e: Exception) {
            Log.e("MerchantApplication", "加载配送数据失败", e)
        }
    }
    
    /**
     * 检查用户登录状态并加载用户数据
     * 应用启动时调用，如果用户已登录则自动加载数据
     */
    private fun checkAndLoadUserData() {
        // 在主线程调度器上启动协程执行
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // launch returns at once, so the gated stage finishes while this work waits. It runs
            // on the main dispatcher in its own SupervisorJob scope, after a 500 ms delay.
            try {
                // 延迟一小段时间
                kotlinx.coroutines.delay(500)
                
                // 使用 Hilt EntryPoint 获取 AuthRepository
                val entryPoint = EntryPointAccessors.fromApplication(
                    applicationContext,
                    AuthRepositoryEntryPoint::class.java
                )
                val authRepository = entryPoint.authRepository()
                
                // 检查是否有当前用户
                val currentUserId = authRepository.getCurrentUserId()
                // A null user ID means no one is logged in, and then none of the loading,
                // reconciliation or subscription steps below run.
                if (currentUserId != null) {
                    Log.i("MerchantApplication", "检测到用户已登录 (userId=$currentUserId)，自动加载本地数据...")
                    // 用户已登录，加载本地缓存数据
                    authRepository.loadUserDataOnStartup(currentUserId)

                    Log.i("MerchantApplication", "启动时数据加载完成")

                    // The unfiltered list includes deleted orders. For each deleted order, its
                    // stock-out records are removed by order ID and batch IDs; for example, an
                    // order with batches b1 and b2 passes the set {b1, b2}. Delivery batches are
                    // then rebuilt from all orders.
                    val orders = OrderRepository.getAllOrdersUnfiltered()
                    orders.filter { it.isDeleted }.forEach { deletedOrder ->
                        val batchIds = deletedOrder.deliveryBatches.map { it.id }.toSet()
                        StockOutRepository.deleteRecordsByOrderId(deletedOrder.id, batchIds)
                    }
                    DeliveryRepository.syncBatchesFromOrders(orders)

                    // Shops without a configured API rebuild inventory on the device: a migration
                    // when needed, a backfill of stock-out records, alignment of product stock
                    // with purchase batches, then linking of historical orders. Configured shops
                    // skip all of this.
                    if (!ApiConfig.isConfigured()) {
                        if (DataMigrationHelper.needsMigration()) {
                            Log.i("MerchantApplication", "★★★ 开始执行库存数据迁移...")
                            val migrationResult = DataMigrationHelper.migrateInventoryData()

                            if (migrationResult.success) {
                                Log.i("MerchantApplication", "★★★ 库存数据迁移完成，共迁移 ${migrationResult.migratedCount} 个商品")
                            } else {
                                Log.e("MerchantApplication", "★★★ 库存数据迁移失败: ${migrationResult.message}")
                            }
                        }

                        // Backfill and reconcile results are only logged when the count is above
                        // zero.
                        val backfilled = StockOutRepository.backfillHistoricalDeliveries()
                        if (backfilled > 0) {
                            Log.i("MerchantApplication", "★★★ 已补录 $backfilled 条历史出库记录")
                        }

                        PurchaseBatchRepository.syncAllProductStocksWithBatches()

                        val linked = OrderRepository.reconcileHistoricalOrderInventory()
                        if (linked > 0) {
                            Log.i("MerchantApplication", "★★★ 已关联 $linked 个商品的历史订单开单库存")
                        }
                    } else {
                        Log.i("MerchantApplication", "联网店铺跳过本地库存迁移与重算，等待云端权威库存")
                    }

                    // Second check of the same flag. Each product's stock is pushed to the ERP
                    // stock repository for the default depot, using the ID "default" when no depot
                    // exists. A failure for one product is logged and the loop goes on to the
                    // next.
                    if (!ApiConfig.isConfigured()) {
                        try {
                            val products = ProductRepository.getAllProducts()
                            Log.i("MerchantApplication", "★★★ 开始同步商品到 ERP 系统，共 ${products.size} 个商品")

                            val defaultDepot = DepotRepository.getDefaultDepot()
                            if (defaultDepot != null) {
                                Log.i("MerchantApplication", "★★★ ERP 默认仓库已就绪: ${defaultDepot.name}")
                            }

                            products.forEach { product ->
                                try {
                                    MaterialCurrentStockRepository.syncProductStock(
                                        productId = product.id,
                                        productName = product.name,
                                        currentStock = product.stock,
                                        depotId = defaultDepot?.id ?: "default"
                                    )
                                } catch (e: Exception) {
                                    Log.e("MerchantApplication", "同步商品 ${product.name} 到 ERP 失败", e)
                                }
                            }

                            Log.i("MerchantApplication", "★★★ ERP 系统初始化完成")
                        } catch (e: Exception) {
                            Log.e("MerchantApplication", "初始化 ERP 系统失败", e)
                        }
                    } else {
                        Log.i("MerchantApplication", "联网店铺跳过本地 ERP 库存初始化")
                    }

                    // Cost prices are synced from purchase batches for every logged-in user,
                    // whether or not the API is configured.
                    PurchaseBatchRepository.syncAllProductCostPrices()

                    try {
                        // A new repository and checker are built for this refresh. A failure here
                        // has its own catch, so it is logged without reaching the outer handler.
                        val subscriptionRepository = SubscriptionRepository()
                        val limitChecker = SubscriptionLimitChecker(subscriptionRepository)
                        limitChecker.refreshSubscriptionStatus()
                        Log.i("MerchantApplication", "★★★ 订阅状态刷新完成，isPaid=${SubscriptionLimitChecker.isPaidUser()}")
                    } catch (e: Exception) {
                        Log.e("MerchantApplication", "★★★ 订阅状态刷新失败", e)
                    }
                } else {
                    Log.d("MerchantApplication", "用户未登录，跳过数据加载")
                }
                
            } catch (e: Exception) {
                // Outer catch: an exception from any step without its own try ends the remaining
                // steps. It is only logged, never rethrown.
                Log.e("MerchantApplication", "检查并加载用户数据失败", e)
            }
        }
    }

    /**
     * 初始化系统TTS语音引擎
     */
    private fun initSystemTTS() {
        // The status code from SystemTextToSpeechService.init is compared with
        // TextToSpeech.SUCCESS. A success is logged as initialization having started, and any
        // other code is logged as an error with its value.
        try {
            Log.d("MerchantApplication", "开始初始化系统语音引擎")
            val result = SystemTextToSpeechService.init(this)
            if (result == android.speech.tts.TextToSpeech.SUCCESS) {
                Log.i("MerchantApplication", "系统语音引擎初始化已启动")
            } else {
                Log.e("MerchantApplication", "系统语音引擎初始化失败，错误码: $result")
            }
        } catch (e: Exception) {
            Log.e("MerchantApplication", "系统语音引擎初始化异常", e)
        }
    }

    /**
     * 初始化智谱GLM-4V图片理解服务
     */
    private fun initSparkImageRecognition() {
        // Initialization takes a fixed key literal. Any exception it throws is logged, and startup
        // continues.
        try {
            Log.d("MerchantApplication", "初始化智谱GLM-4V图片理解服务...")
            com.caldaria.merchant.service.SparkImageRecognitionService.init(
                key = "YOUR_ZHIPU_API_KEY"
            )
            Log.d("MerchantApplication", "智谱GLM-4V图片理解服务初始化完成")
        } catch (e: Exception) {
            Log.e("MerchantApplication", "初始化智谱GLM-4V图片理解服务失败", e)
        }
    }

}
