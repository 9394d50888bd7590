/*
 * Builds the pieces a full shop backup relies on: the list of existing backup zips, a display name
 * for the shop, and the metadata JSON describing a backup. Metadata counts come from each
 * repository's unfiltered list, narrowed to the current scope. Products, orders, customers and
 * notes are narrowed by backupScopeMatches, while purchase batches and stock records are checked
 * by shop only. Name resolution and metadata both read the current user through the Hilt entry
 * point from the application context, and both fall back instead of throwing when that lookup
 * fails.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.RegionRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import dagger.hilt.android.EntryPointAccessors
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal const val BACKUP_FOLDER = "full_backups" // 备份文件夹
internal const val TEMP_EXTRACT_FOLDER = "backup_extract_temp" // 临时解压文件夹
/**
 * Returned when every user name field is null or blank, or when the auth lookup throws.
 */
private const val DEFAULT_SHOP_NAME = "\u9350\u6ec6\u796b\u935f\u55d8\u57db" // 默认商店名称
private const val TAG = "BackupRestoreSupport" // 日志标签

/**
 * 列出应用专属目录中已生成的完整备份压缩包
 */
fun listBackupFiles(context: Context): List<File> {
    val backupDir = File(context.getExternalFilesDir(null), BACKUP_FOLDER) // 备份文件夹
    if (!backupDir.exists()) return emptyList() // 不存在返回空列表
    // listFiles returns null when the directory cannot be read, and the elvis operator turns that
    // into an empty list; otherwise the list is newest first, so index 0 is the latest zip.
    return backupDir.listFiles { file -> // 文件列表
        file.isFile && file.name.endsWith(".zip") // 文件是zip
    }?.sortedByDescending { it.lastModified() } ?: emptyList() // 按最后修改降序
}

/**
 * 解析当前店铺名称
 */
fun resolveShopName(context: Context): String { // 解析当前店铺名称
    return try { // 获取认证仓库
        val entryPoint = EntryPointAccessors.fromApplication(
            context.applicationContext, // 获取应用程序上下文
            AuthRepositoryEntryPoint::class.java // 认证仓库入口点
        )
        val user = entryPoint.authRepository().currentUser.value // 获取当前用户
        // Takes the first non-blank value in this order; e.g. a user with blank business, display
        // and user names and an email starting "shop@" gives "shop", and a null user falls through
        // to the default.
        user?.businessName?.takeIf { it.isNotBlank() } // 获取店铺名称
            ?: user?.displayName?.takeIf { it.isNotBlank() } // 获取显示名称
            ?: user?.username?.takeIf { it.isNotBlank() } // 获取用户名
            ?: user?.email?.substringBefore("@")?.takeIf { it.isNotBlank() } // 获取邮箱前缀
            ?: DEFAULT_SHOP_NAME // 默认商店名称
    } catch (e: Exception) { // 捕获异常
        Log.e(TAG, "Failed to resolve shop name, using default", e) // 日志
        DEFAULT_SHOP_NAME // 默认商店名称
    }
}

/**
 * 创建备份元数据
 */
fun createBackupMetadata(context: Context): JSONObject {
    // Both IDs are read once and passed into every filter, so all counts share one scope.
    val currentShopId = com.caldaria.merchant.MerchantApplication.getCurrentShopId() // 当前店铺ID
    val currentUserId = com.caldaria.merchant.MerchantApplication.getCurrentUserId() // 当前用户ID
    val products = ProductRepository.getAllProductsUnfiltered().filter { record -> // 商品列表
        backupScopeMatches(record.shopId, record.userId, currentShopId, currentUserId) // 店铺ID和用户ID匹配
    }
    val orders = OrderRepository.getAllOrdersUnfiltered().filter { record -> // 订单列表
        backupScopeMatches(record.shopId, record.userId, currentShopId, currentUserId) // 店铺ID和用户ID匹配
    }
    val customers = CustomerRepository.getAllCustomersUnfiltered().filter { record -> // 客户列表
        backupScopeMatches(record.shopId, record.userId, currentShopId, currentUserId) // 店铺ID和用户ID匹配
    }
    // With no current shop, every batch and stock record is counted; otherwise only exact shopId
    // matches, with no user check.
    val batches = PurchaseBatchRepository.getAllBatchesUnfiltered().filter { batch -> // 批次列表
        currentShopId.isNullOrBlank() || batch.shopId == currentShopId // 店铺ID匹配
    }
    val stockRecords = StockRepository.getAllRecordsUnfiltered().filter { record -> // 库存列表
        currentShopId.isNullOrBlank() || record.shopId == currentShopId // 店铺ID匹配
    }
    val notes = NoteRepository.getAllNotesUnfiltered().filter { record -> // 备忘录列表
        backupScopeMatches(record.shopId, record.userId, currentShopId, currentUserId) // 店铺ID和用户ID匹配
    }
    // Regions are taken as they stand, so region_count is not narrowed to the shop or user.
    val regions = RegionRepository.regions.value
    // A failed lookup only leaves out the current_user block; the rest of the metadata is still
    // built.
    val user = try { // 获取当前用户
        val entryPoint = EntryPointAccessors.fromApplication(
            context.applicationContext,
            AuthRepositoryEntryPoint::class.java
        )
        entryPoint.authRepository().currentUser.value
    } catch (e: Exception) { // 捕获异常
        Log.e(TAG, "Failed to resolve current user for backup metadata", e) // 日志
        null
    }

    return JSONObject().apply { // 创建备份元数据
        put("timestamp", System.currentTimeMillis()) // 时间戳
        put("backup_schema_version", 3) // 备份模式版本
        // A separate clock read formatted in the default time zone, alongside the
        // epoch-millisecond timestamp.
        put("backup_date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())) // 备份日期
        put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName) // 应用版本
        put("android_sdk", Build.VERSION.SDK_INT) // Android SDK
        put("product_count", products.size) // 商品数量
        put("order_count", orders.size) // 订单数量
        put("customer_count", customers.size) // 客户数量
        put("purchase_batch_count", batches.size) // 批次数量
        put("stock_record_count", stockRecords.size) // 库存数量
        put("region_count", regions.size) // 区域数量
        put("note_count", notes.size) // 备忘录数量
        // org.json drops a key on put with null, so JSONObject.NULL keeps shop_id and user_id
        // present.
        put("shop_id", com.caldaria.merchant.MerchantApplication.getCurrentShopId() ?: JSONObject.NULL) // 当前店铺ID
        put("user_id", com.caldaria.merchant.MerchantApplication.getCurrentUserId() ?: JSONObject.NULL) // 当前用户ID
        put("export_type", "shop_full_package") // 导出类型
        put("required_entries", JSONArray(listOf( // 必需条目
            "products.json",
            "orders.json",
            "customers.json",
            "purchase_batches.json",
            "stock_records.json",
            "notes.json",
            "regions.json",
            "shop_snapshot.json"
        )))
        user?.let { currentUser ->
            put("current_user", JSONObject().apply {
                put("id", currentUser.id)
                put("email", currentUser.email)
                put("display_name", currentUser.displayName ?: JSONObject.NULL)
                put("business_name", currentUser.businessName ?: JSONObject.NULL)
                put("phone", currentUser.phone ?: JSONObject.NULL)
                put("real_name", currentUser.realName ?: JSONObject.NULL)
                put("position", currentUser.position)
            })
        }
        put("device", JSONObject().apply {
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("android_version", Build.VERSION.RELEASE)
        })
    }
}

/**
 * With a current shop, a record matches if bound to it, or if it is shopless and owned by the
 * current user; with only a user, just that user's shopless records match; with neither, only
 * records lacking both IDs. Example: shop S1, user U1 accepts a record with a blank shop and user
 * U1, but rejects one with shop S2 and user U1.
 */
private fun backupScopeMatches(
    recordShopId: String?, // 记录店铺ID
    recordUserId: String?, // 记录用户ID
    currentShopId: String?, // 当前店铺ID
    currentUserId: String? // 当前用户ID
): Boolean {
    if (!currentShopId.isNullOrBlank()) { // 当前存在于已加入或已选择店铺
        return recordShopId == currentShopId || // 记录已绑定当前店铺
            (recordShopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && recordUserId == currentUserId) // 创建者自己且本地未写入店铺ID
    }
    if (!currentUserId.isNullOrBlank()) { // 未加入店铺时仅限当前个人数据
        return recordShopId.isNullOrBlank() && recordUserId == currentUserId // 仅当前用户且未绑定店铺
    }
    return recordShopId.isNullOrBlank() && recordUserId.isNullOrBlank() // 无登录上下文时仅保留无主数据
}
