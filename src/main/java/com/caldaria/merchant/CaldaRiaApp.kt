/*
 * Defines the application class, which on startup stores itself in a companion field. It then
 * initializes logging, preferences, delivery auto-save and specification helpers before scheduling
 * automatic backups. Companion methods read that stored instance, chiefly to resolve the current
 * user ID through a Hilt entry point, so they return nothing useful until onCreate or setInstance
 * has run. Startup does not load persisted data; it logs that loading waits for user login, and
 * both refresh methods only write a log line.
 */
package com.caldaria.merchant

import android.util.Log
import androidx.multidex.MultiDexApplication
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryAutoSaveHelper
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.SpecificationManager
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.utils.AppLogger
import com.caldaria.merchant.utils.AutoBackupWorker
import com.caldaria.merchant.utils.SharedPrefsHelper
import dagger.hilt.android.EntryPointAccessors

class CaldaRiaApp : MultiDexApplication() {
    companion object {
        private const val TAG = "CaldaRiaApp"
        
        // 应用实例
        private var instance: MultiDexApplication? = null
        
        // getInstance方法用于获取应用上下文
        fun getInstance(): MultiDexApplication? {
            return instance
        }
        
        fun setInstance(application: MultiDexApplication?) {
            instance = application
        }
        
        /**
         * 兼容方法：设置AgriBizApp实例
         */
        fun setCompatInstance(app: MultiDexApplication) {
            setInstance(app)
            AppLogger.d(TAG) { "CaldaRiaApp 兼容实例已设置: ${app.javaClass.simpleName}" }
        }
        
        /**
         * 获取当前用户ID
         */
        fun getCurrentUserId(): String? {
            // Returns null when no instance is stored, and also when resolving the entry point or
            // reading the user ID throws, since the exception is logged and swallowed.
            return try {
                // 使用Hilt EntryPoint获取AuthRepository
                getInstance()?.let { context ->
                    val authRepository = EntryPointAccessors.fromApplication(
                        context.applicationContext,
                        AuthRepositoryEntryPoint::class.java
                    ).authRepository()
                    authRepository.getCurrentUserId()
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, e) { "获取用户ID失败" }
                null
            }
        }
        
        /**
         * 数据刷新（已禁用，仅记录日志）
         */
        fun refreshAllData() {
            AppLogger.d(TAG) { "refreshAllData 已禁用，请使用登录后的数据加载" }
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // 设置实例引用，用于静态方法访问
        instance = this

        // 初始化统一日志管理器
        AppLogger.init(this)

        // 初始化SharedPrefsHelper
        AppLogger.d(TAG) { "初始化SharedPrefsHelper" }
        // Initialized before initAutoBackup, whose log line reads the backup frequency from this
        // helper.
        SharedPrefsHelper.init(this)

        // 初始化DeliveryAutoSaveHelper
        AppLogger.d(TAG) { "初始化DeliveryAutoSaveHelper" }
        DeliveryAutoSaveHelper.init(this)

        // 初始化SpecificationManager
        AppLogger.d(TAG) { "初始化SpecificationManager" }
        SpecificationManager.initialize()

        AppLogger.d(TAG) { "跳过启动时数据加载，等待用户登录后再加载" }

        // Runs last; its own try-catch keeps a scheduling failure from aborting application start.
        initAutoBackup()
    }
    
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onTerminate() {
        super.onTerminate()
    }
    
    /**
     * 初始化自动备份功能
     */
    private fun initAutoBackup() {
        try {
            Log.d(TAG, "初始化自动备份功能...")
            // 使用AutoBackupWorker的scheduleAutoBackup方法
            AutoBackupWorker.scheduleAutoBackup(this)
            Log.d(TAG, "自动备份初始化完成，频率: ${SharedPrefsHelper.getAutoBackupFrequency()}小时")
        } catch (e: Exception) {
            Log.e(TAG, "初始化自动备份失败", e)
        }
    }
    
    /**
     * 数据刷新（已禁用，仅记录日志）
     */
    fun refreshData() {
        Log.d(TAG, "refreshData 已禁用，请使用登录后的数据加载")
    }
    
    /**
     * 从SharedPreferences加载持久化数据到仓库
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
        // Each loader catches its own exceptions, so a failure while reading one kind of data is
        // only logged.
        try {
            Log.d(TAG, "开始加载商品数据...")
            val persistedProducts = SharedPrefsHelper.loadProducts()
            if (persistedProducts.isNotEmpty()) {
                // 将持久化的商品加入仓库，不再重复保存
                persistedProducts.forEach { product ->
                    ProductRepository.addProduct(product, false)
                }
                Log.d(TAG, "成功加载 ${persistedProducts.size} 个商品")
            } else {
                Log.d(TAG, "没有找到持久化的商品数据，将使用默认数据")
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载商品数据失败", e)
        }
    }
    
    /**
     * 加载订单数据
     */
    private fun loadOrderData() {
        try {
            Log.d(TAG, "开始加载订单数据...")
            val orders = SharedPrefsHelper.loadOrders()
            if (orders.isNotEmpty()) {
                Log.d(TAG, "成功加载 ${orders.size} 个订单")
            } else {
                Log.d(TAG, "没有找到持久化的订单数据，将使用默认数据")
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载订单数据失败", e)
        }
    }
    
    /**
     * 加载客户数据
     */
    private fun loadCustomerData() {
        try {
            Log.d(TAG, "开始加载客户数据...")
            val persistedCustomers = SharedPrefsHelper.loadCustomers()
            // Customers are handed to the repository even when the list is empty, unlike products.
            // The count logged afterwards comes from the repository rather than from the loaded
            // list.
            CustomerRepository.loadFromPersistence(persistedCustomers)
            Log.d(TAG, "客户数据加载完成，共 ${CustomerRepository.getAllCustomers().size} 个客户")
        } catch (e: Exception) {
            Log.e(TAG, "加载客户数据失败", e)
        }
    }
    
    /**
     * 加载配送数据
     */
    private fun loadDeliveryData() {
        try {
            Log.d(TAG, "开始加载配送数据...")
            // Unlike the other loaders, nothing is read from SharedPrefsHelper here; this step
            // only calls DeliveryRepository.initialize.
            DeliveryRepository.initialize()
            Log.d(TAG, "配送数据加载完成")
        } catch (e: Exception) {
            Log.e(TAG, "加载配送数据失败", e)
        }
    }
}
