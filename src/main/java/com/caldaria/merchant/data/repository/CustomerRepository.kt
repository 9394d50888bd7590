/*
 * Keeps one in-memory list of customers for every shop and user, writes it through
 * SharedPrefsHelper after most changes, and bumps dataVersion so observers know to re-read. Local
 * edits (addCustomer, updateCustomer, deleteCustomer) store the record, save, then queue its id
 * for a debounced background upload through ApiSyncService. Records coming from the cloud or from
 * bulk loads enter through updateCustomerFromSync, replaceAllCustomers, replaceCustomersForShop,
 * loadFromPersistence and loadToMemory, which queue nothing. JSON and Excel import and export sit
 * on the same list. Callers go through getAllCustomers for the current shop and user, while the
 * upload coroutine reads the list on the Main dispatcher.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.caldaria.merchant.CaldaRiaApp
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.withNormalizedPayments
import com.caldaria.merchant.utils.ExcelUtils
import com.caldaria.merchant.utils.SharedPrefsHelper

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.json.JSONObject

object CustomerRepository {
    /**
     * Holds every customer of every shop and user, soft-deleted ones included; the read methods
     * apply the shop, user and isDeleted filters themselves, and saveData persists the whole list.
     */
    private val _customers = mutableListOf<Customer>()
    private var isFirstLaunch = true  // 标记是否首次启动
    
    // 数据变更通知流
    private val _dataVersion = MutableStateFlow(0L)
    /**
     * The value is the millisecond time of the last save or notifyLoadComplete, so observers
     * should react to a change and not read meaning into the number.
     */
    val dataVersion: StateFlow<Long> = _dataVersion.asStateFlow()
    
    // 后台同步协程作用域
    private val syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Checked only when an id is queued in syncToSupabase, so turning it off does not stop a batch
     * that is already scheduled.
     */
    private var autoSyncEnabled = true  // 是否启用自动同步
    
    // 增量同步队列 - 记录需要同步到云端的客户
    private val pendingSyncCustomers = mutableSetOf<String>()
    /**
     * The one scheduled upload batch; syncToSupabase cancels and relaunches it on every change, so
     * the batch runs 2000 ms after the last queued change.
     */
    private var syncDebounceJob: Job? = null
    private const val SYNC_DEBOUNCE_DELAY = 2000L  // 2秒防抖
    
    // 获取当前店铺下的客户（无店铺时按当前用户过滤）
    fun getAllCustomers(): List<Customer> {
        // Filters by the current session on every call, so the result changes when the shop or
        // user changes without any reload.
        val shopId = MerchantApplication.getCurrentShopId()
        val userId = MerchantApplication.getCurrentUserId()
        
        println("CustomerRepository.getAllCustomers: currentShopId=$shopId, currentUserId=$userId, 总客户数=${_customers.size}")
        
        // Without a signed-in user nothing is visible, even when a shop id is set.
        if (userId.isNullOrBlank()) {
            return emptyList()
        }
        
        // 获取该店铺下的客户，以及未设置店铺的当前用户客户
        val filteredCustomers = if (!shopId.isNullOrBlank()) {
            // With shop "s1" and user "u1": a customer in "s1" created by another user is
            // included, a shopless customer of "u1" is included, and a "s2" customer of "u1" is
            // left out.
            _customers.filter { 
                !it.isDeleted && (it.shopId == shopId || (it.shopId.isNullOrBlank() && it.userId == userId))
            }
        } else {
            // With no current shop, ownership alone decides, whatever shopId the customer carries.
            _customers.filter { !it.isDeleted && it.userId == userId }
        }
        
        println("CustomerRepository: 获取店铺($shopId)的客户，数量: ${filteredCustomers.size}/${_customers.size}")
        filteredCustomers.take(3).forEach {
            println("  - 客户: ${it.name}, shopId=${it.shopId}, userId=${it.userId}")
        }
        
        return filteredCustomers
    }
    
    // 获取全部客户（不过滤）
    fun getAllCustomersUnfiltered(): List<Customer> {
        // Returns a copy of the list, so callers may iterate it while the repository changes;
        // deleted customers and other shops are included.
        return _customers.toList()
    }
    
    /**
     * Any exception thrown while filtering becomes null instead of reaching the caller.
     */
    fun getAllCustomersOrNull(): List<Customer>? = runCatching { getAllCustomers() }.getOrNull()

    // Stores a customer from the cloud without pushing it back; skipped when the local copy
    // changed after expectedLocalUpdatedAt.
    fun updateCustomerFromSync(customer: Customer, expectedLocalUpdatedAt: Long? = null): Boolean {
        val index = _customers.indexOfFirst { it.id == customer.id }
        // Example: local updatedAt 200, expectedLocalUpdatedAt 150 means the local copy was edited
        // after the cloud read began, so the incoming record is dropped and false returned. A null
        // expectation or an unknown id always stores.
        if (index >= 0 && expectedLocalUpdatedAt != null && _customers[index].updatedAt > expectedLocalUpdatedAt) {
            return false
        }
        // Unlike addCustomer, no shopId or userId is filled in and no upload is queued; saveData
        // still bumps dataVersion.
        if (index >= 0) _customers[index] = customer else _customers.add(customer)
        saveData()
        return true
    }

    fun getCustomerById(id: String): Customer? {
        // A soft-deleted customer is still in the list but reads as absent here.
        return _customers.find { it.id == id }?.takeIf { !it.isDeleted }
    }

    fun getCustomerDebtAmount(customerId: String): Double {
        // Debt comes from orders, not from the hasDebt flag: outstanding amounts of every
        // non-deleted, non-cancelled order with this customer id are summed across all shops,
        // after payments are normalized.
        return OrderRepository.getAllOrdersUnfiltered()
            .asSequence()
            .filter { it.customerId == customerId && !it.isDeleted && it.status != OrderStatus.CANCELLED }
            .sumOf { it.withNormalizedPayments().outstandingAmount() }
    }

    fun hasCustomerDebt(customerId: String): Boolean {
        // Only a total strictly above zero counts, so a zero or negative sum reports no debt.
        return getCustomerDebtAmount(customerId) > 0.0
    }
    
    fun searchCustomers(query: String): List<Customer> {
        // A blank query returns the whole visible list; otherwise any case-insensitive substring
        // match in name, phone, address or type keeps the customer.
        if (query.isBlank()) return getAllCustomers()
        
        return getAllCustomers().filter { customer ->
            customer.name.contains(query, ignoreCase = true) ||
            customer.phone.contains(query, ignoreCase = true) ||
            customer.address.contains(query, ignoreCase = true) ||
            customer.type.contains(query, ignoreCase = true)
        }
    }
    
    fun getCustomersByRegion(region: String?): List<Customer> {
        // Only null means no filter; an empty region also keeps everyone, since every address
        // contains the empty string.
        if (region == null) return getAllCustomers()
        
        // 按地址中的关键字筛选客户
        return getAllCustomers().filter { customer ->
            customer.address.contains(region, ignoreCase = true) 
        }
    }
    
    /**
     * Inserts or replaces by id and always returns true. Blank shopId and userId are taken from
     * the current session, and updatedAt is set to now unless preserveTimestamp keeps the caller's
     * value.
     */
    fun addCustomer(customer: Customer, syncToCloud: Boolean = true, preserveTimestamp: Boolean = false): Boolean {
        // 使用传入的 shopId 和 userId，如果为空则使用当前应用的
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        
        // 创建客户对象，首先补全 shopId 和 userId
        val shopIdToUse = if (customer.shopId.isNullOrBlank()) currentShopId else customer.shopId
        // Example: a customer with shopId "" while the session shop is "s1" is stored under "s1";
        // a non-blank value is never overwritten.
        val userIdToUse = if (customer.userId.isNullOrBlank()) currentUserId else customer.userId
        // 需要保留时间戳时沿用原值，否则使用当前时间
        val updatedAtToUse = if (preserveTimestamp) customer.updatedAt else System.currentTimeMillis()
        
        // The stored and uploaded record is this copy, not the argument.
        val customerWithShopAndUser = customer.copy(shopId = shopIdToUse, userId = userIdToUse, updatedAt = updatedAtToUse)
        
        // Only a log line; the record is still stored and will be hidden by getAllCustomers, which
        // needs a shop or user match.
        if (customerWithShopAndUser.shopId.isNullOrBlank() && customerWithShopAndUser.userId.isNullOrBlank()) {
            println("CustomerRepository: ⚠️ 警告：客户 ${customer.name} 没有 shopId 和 userId！")
        }
        
        println("CustomerRepository: ★★★ 准备添加客户: ${customerWithShopAndUser.name}")
        println("  - shopId: ${customerWithShopAndUser.shopId}")
        println("  - userId: ${customerWithShopAndUser.userId}")
        println("  - updatedAt: ${customerWithShopAndUser.updatedAt}")
        println("  - 当前 shopId: $currentShopId")
        println("  - 当前 userId: $currentUserId")
        
        // 检查是否已存在相同ID的客户
        val existingIndex = _customers.indexOfFirst { it.id == customerWithShopAndUser.id }
        // Replacing keeps the list position and replaces whatever record has this id, a
        // soft-deleted one included.
        if (existingIndex >= 0) {
            // 更新现有客户
            println("CustomerRepository: 更新已存在客户 ${customerWithShopAndUser.name} (ID: ${customerWithShopAndUser.id})")
            _customers[existingIndex] = customerWithShopAndUser
        } else {
            // 添加新客户
            println("CustomerRepository: 添加新客户 ${customerWithShopAndUser.name} (ID: ${customerWithShopAndUser.id})")
            _customers.add(customerWithShopAndUser)
        }
        // The list is updated before the id is queued, because the upload batch looks the customer
        // up in the list when it runs.
        saveData()
        
        // 如果需要同步到云端，更新客户信息
        if (syncToCloud) {
            syncToSupabase(customerWithShopAndUser)
        }
        
        println("CustomerRepository: 添加了新客户 (名称: ${customer.name}, 电话: ${customer.phone})")
        return true
    }
    
    fun createCustomer(
        name: String,
        phone: String,
        address: String,
        hasDebt: Boolean = false,
        avatarUrl: String? = null
    ): Customer {
        // Gets a random UUID; fields not passed take the Customer defaults. The returned object is
        // the one before addCustomer fills shopId, userId and updatedAt, so use getCustomerById
        // for the stored copy.
        val customer = Customer(
            id = UUID.randomUUID().toString(),
            name = name,
            phone = phone,
            address = address,
            hasDebt = hasDebt,
            avatarUrl = avatarUrl
        )
        addCustomer(customer)
        return customer
    }
    
    /**
     * Same shop and user filling as addCustomer, but updatedAt is kept exactly as passed, so the
     * caller decides the timestamp that later sync comparisons see.
     */
    fun updateCustomer(customer: Customer, syncToCloud: Boolean = true) {
        // 确保更新后的客户包含正确的 shopId 和 userId
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        
        val shopIdToUse = if (customer.shopId.isNullOrBlank()) currentShopId else customer.shopId
        val userIdToUse = if (customer.userId.isNullOrBlank()) currentUserId else customer.userId
        
        val customerWithShopAndUser = customer.copy(shopId = shopIdToUse, userId = userIdToUse)
        
        val index = _customers.indexOfFirst { it.id == customerWithShopAndUser.id }
        // An unknown id is appended rather than rejected.
        if (index != -1) {
            _customers[index] = customerWithShopAndUser
            println("CustomerRepository: 更新客户 ${customerWithShopAndUser.name} (updatedAt=${customerWithShopAndUser.updatedAt})")
        } else {
            // 如果找不到，则直接添加到本地
            _customers.add(customerWithShopAndUser)
            println("CustomerRepository: ★★★ 从云端添加新客户 ${customerWithShopAndUser.name}")
        }
        saveData()
        
        // 如果需要同步到云端，更新客户信息
        if (syncToCloud) {
            syncToSupabase(customerWithShopAndUser)
        }
    }
    
    /**
     * Soft delete: marks isDeleted with a fresh updatedAt so the upload can carry the deletion.
     * Returns false for an unknown id, when orders reference the customer, or when saving fails.
     */
    fun deleteCustomer(id: String): Boolean {
        try {
            // 检查客户是否存在
            val customerToDelete = _customers.find { it.id == id } ?: return false
            
            // Deleting twice succeeds without saving or uploading again.
            if (customerToDelete.isDeleted) return true
            
            // 检查关联订单
            val relatedOrders = OrderRepository.getOrdersByCustomerId(id)
            // Any order returned for this id blocks the delete.
            if (relatedOrders.isNotEmpty()) {
                println("CustomerRepository: 客户 $id 存在关联订单，已阻止删除")
                return false
            }
            
            // 备份原数据
            val originalCustomers = _customers.toList()
            
            // 标记为已删除并更新时间戳
            val updatedCustomer = customerToDelete.copy(
                updatedAt = System.currentTimeMillis(),
                isDeleted = true
            )
            
            // 更新内存中的数据
            val index = _customers.indexOfFirst { it.id == id }
            // The list is not modified between the find above and this lookup, so the index is
            // normally found.
            if (index >= 0) {
                _customers[index] = updatedCustomer
            } else {
                return false
            }
            
            // rethrow makes a save failure reach the catch below, and the upload is queued only
            // after a successful save.
            try {
                // 保存数据
                saveData(rethrow = true)
                
                // 同步到云端（标记删除状态）
                syncToSupabase(updatedCustomer)
                
                println("CustomerRepository: 成功删除客户 id=$id")
                return true
            } catch (e: Exception) {
                // 恢复备份的数据
                _customers.clear()
                // The list goes back to the snapshot taken before the flag was set; dataVersion is
                // unchanged because saveData bumps it only after saving.
                _customers.addAll(originalCustomers)
                println("CustomerRepository: 删除客户保存失败，已恢复数据: ${e.message}")
                e.printStackTrace()
                return false
            }
        } catch (e: Exception) {
            println("CustomerRepository: 删除客户时发生异常: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    // 从持久化存储加载数据 - 简单的方法，直接设置数据
    fun loadFromPersistence(customers: List<Customer>) {
        // Replaces the list wholesale without saving or bumping dataVersion.
        _customers.clear()
        _customers.addAll(customers)
        // 标记首次加载完成
        isFirstLaunch = false
        println("CustomerRepository: 从持久化存储加载了 ${customers.size} 个客户")
    }
    
    // 保存数据到持久化存储
    private fun saveData(rethrow: Boolean = false) {
        // Writes the full list, deleted and other-shop customers included, and bumps dataVersion
        // only after the write returns.
        try {
            // Without an application instance nothing is saved, no version is bumped and no error
            // is raised.
            if (CaldaRiaApp.getInstance() != null) {
                // 保存数据
                SharedPrefsHelper.saveCustomers(_customers)
                println("CustomerRepository: 客户数据已保存到持久化存储，当前有 ${_customers.size} 个客户")
                // 通知数据变更
                _dataVersion.value = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            println("CustomerRepository: 保存客户数据失败: ${e.message}")
            e.printStackTrace()
            // Callers that must roll back or report failure (deleteCustomer, both imports) pass
            // rethrow = true; the others only get the log.
            if (rethrow) throw e
        }
    }
    
    // 导出客户为JSON字符串
    fun exportCustomersToJson(customers: List<Customer> = getAllCustomers()): String {
        // The default argument is evaluated on each call, so it exports the currently visible,
        // non-deleted customers. The keys match what importCustomersFromJson reads.
        val jsonArray = JSONArray()
        
        customers.forEach { customer ->
            val jsonObject = JSONObject().apply {
                put("idCardNumber", customer.idCardNumber)
                put("id", customer.id)
                put("name", customer.name)
                put("phone", customer.phone)
                put("address", customer.address)
                // JSONObject.put with a null value removes the key, so a null avatarUrl is simply
                // absent from the output.
                put("avatarUrl", customer.avatarUrl)
                put("type", customer.type)
                put("notes", customer.notes)
                put("hasDebt", customer.hasDebt)
                put("orderIds", JSONArray(customer.orderIds))
                // 包含用户ID和店铺ID等隔离字段
                if (customer.userId != null) {
                    // Omitted when null, so an import falls back to the current user for that
                    // entry.
                    put("userId", customer.userId)
                }
                if (customer.shopId != null) {
                    put("shopId", customer.shopId)
                }
                put("tags", JSONArray().also { tagsArray ->
                    customer.tags.forEach { tag -> tagsArray.put(tag) }
                })
                put("updatedAt", customer.updatedAt)
                put("isDeleted", customer.isDeleted)
            }
            
            jsonArray.put(jsonObject)
        }
        
        // Indented by two spaces per level.
        return jsonArray.toString(2) // 格式化输出
    }
    
    // 导出客户为Excel文件
    fun exportCustomersToExcel(context: Context, uri: Uri): Boolean {
        // Success is whatever ExcelUtils returns; an exception turns into a toast and false.
        return try {
            ExcelUtils.exportCustomersToExcel(context, getAllCustomers(), uri)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }
    
    // 导出客户为JSON文件
    fun exportCustomersToFile(context: Context, uri: Uri): Boolean {
        // Writes fewer fields than exportCustomersToJson; importing this file back gives the type
        // default, the current user, no shop and updatedAt set to the import time.
        return try {
            // 创建简单的JSON数组
            val jsonArray = JSONArray()
            
            getAllCustomers().forEach { customer ->
                val jsonObject = JSONObject().apply {
                    put("idCardNumber", customer.idCardNumber)
                    put("id", customer.id)
                    put("name", customer.name)
                    put("phone", customer.phone)
                    put("address", customer.address)
                    put("avatarUrl", customer.avatarUrl)
                    put("tags", JSONArray().also { tagsArray ->
                        customer.tags.forEach { tag -> tagsArray.put(tag) }
                    })
                }
                
                jsonArray.put(jsonObject)
            }
            
            val jsonString = jsonArray.toString(2) // 格式化输出
            
            // 写入文件
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use {
                    it.write(jsonString)
                }
            }
            
            Toast.makeText(context, "客户数据导出成功", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }
    
    // 从JSON字符串导入客户
    fun importCustomersFromJson(jsonString: String): Int {
        // All or nothing per file: a missing phone or name, or any parse error, throws and returns
        // 0 before anything is added, because the list is only changed after the loop. Imports
        // queue no upload.
        try {
            val jsonArray = JSONArray(jsonString)
            val newCustomers = mutableListOf<Customer>()
            val importedPhones = HashSet<String>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                
                // 获取必要字段
                val phone = jsonObj.getString("phone")
                
                // 检查是否已经导入过相同电话的客户（避免重复数据）
                if (phone.isNotEmpty() && importedPhones.contains(phone)) {
                    println("CustomerRepository: 跳过重复客户 (电话: $phone)")
                    continue
                }
                // Within the file the first entry for each non-empty phone wins. Example: phones
                // "1", "1", "" keep the first and third entries; empty phones are never merged.
                if (phone.isNotEmpty()) {
                    importedPhones.add(phone)
                }
                
                // 优先使用文件中的用户ID，否则使用当前用户
                var userId = MerchantApplication.getCurrentUserId()
                // An owner id in the file overrides the current user, so the entry stays with its
                // original owner.
                if (jsonObj.has("userId") && jsonObj.getString("userId").isNotEmpty()) {
                    userId = jsonObj.getString("userId")
                }
                
                // 没有ID时生成新ID
                val newId = if (jsonObj.has("id")) jsonObj.getString("id") else UUID.randomUUID().toString()
                
                // 获取其他字段 - 安全处理可能的null值
                val idCardNumber = jsonObj.optString("idCardNumber", "").takeIf { it != "null" } ?: ""
                // name is required; getString throws when it is missing.
                val name = jsonObj.getString("name")
                val address = jsonObj.optString("address", "")
                val type = jsonObj.optString("type", "零售户")
                val notes = jsonObj.optString("notes", "")
                val hasDebt = jsonObj.optBoolean("hasDebt", false)
                
                // 获取头像URL
                val avatarUrl = if (jsonObj.has("avatarUrl")) {
                    jsonObj.getString("avatarUrl")
                } else null
                
                // 获取标签
                val tags = if (jsonObj.has("tags")) {
                    val tagsArray = jsonObj.getJSONArray("tags")
                    val tagsList = mutableListOf<String>()
                    
                    for (j in 0 until tagsArray.length()) {
                        tagsList.add(tagsArray.getString(j))
                    }
                    
                    tagsList
                } else emptyList()
                
                // 读取同步信息字段，保留云端同步标记
                val shopId = jsonObj.optString("shopId").takeIf { it.isNotBlank() && it != "null" }
                // Entries without updatedAt are stamped with the import time.
                val updatedAt = jsonObj.optLong("updatedAt", System.currentTimeMillis())
                val isDeleted = jsonObj.optBoolean("isDeleted", false)
                
                // 创建客户对象
                val customer = Customer(
                    idCardNumber = idCardNumber,
                    id = newId,
                    name = name,
                    phone = phone,
                    address = address,
                    type = type,
                    notes = notes,
                    hasDebt = hasDebt,
                    avatarUrl = avatarUrl,
                    tags = tags,
                    shopId = shopId,
                    userId = userId,
                    updatedAt = updatedAt,
                    isDeleted = isDeleted
                )
                
                newCustomers.add(customer)
            }
            
            // 检查是否有重复客户（根据电话去重）
            val existingPhones = _customers.map { it.phone }.toSet()
            // Compares against every stored phone, deleted and other shops included. If any stored
            // customer has an empty phone, every imported entry with an empty phone is skipped
            // too.
            val uniqueNewCustomers = newCustomers.filter { it.phone !in existingPhones }
            
            _customers.addAll(uniqueNewCustomers)
            // A save failure goes to the catch and the method returns 0.
            saveData(rethrow = true)
            println("CustomerRepository: 成功导入 ${uniqueNewCustomers.size} 个客户，跳过 ${newCustomers.size - uniqueNewCustomers.size} 个重复客户")
            return uniqueNewCustomers.size
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
    }
    
    // 从文件导入客户
    fun importCustomersFromFile(context: Context, uri: Uri): Int {
        // A null stream returns 0 without a toast.
        return try {
            // 读取JSON文件
            val jsonString = context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use {
                    it.readText()
                }
            } ?: return 0
            
            val importCount = importCustomersFromJson(jsonString)
            
            // A count of 0 also covers a valid file whose entries were all duplicates.
            if (importCount > 0) {
                Toast.makeText(context, "成功导入${importCount}个客户", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "导入失败，请检查文件格式", Toast.LENGTH_SHORT).show()
            }
            
            importCount
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            0
        }
    }
    
    /**
     * Reads the first sheet, skips the header row, and takes columns 0 to 3 as id, name, phone and
     * address. Imported customers get no shop or user, and no upload is queued.
     */
    fun importCustomersFromExcel(context: Context, uri: Uri): Int {
        try {
            val customers = mutableListOf<Customer>()
            val importedPhones = HashSet<String>()
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val workbook = XSSFWorkbook(inputStream)
                try {
                // The workbook is closed in the finally block even when a row throws.
                val sheet = workbook.getSheetAt(0)
                
                // 从第二行开始读取（第一行为标题）
                for (rowIndex in 1..sheet.lastRowNum) {
                    // Row 0 is the header; with only a header, lastRowNum is 0 and the range 1..0
                    // is empty. Physically missing rows are skipped.
                    val row = sheet.getRow(rowIndex) ?: continue
                    
                    // 读取单元格值
                    val customerId = row.getCell(0)?.stringCellValue ?: UUID.randomUUID().toString()
                    // A missing id cell gets a random UUID and a missing name cell skips the row;
                    // stringCellValue throws on numeric cells, which fails the whole import.
                    val name = row.getCell(1)?.stringCellValue ?: continue // 姓名必填
                    // DataFormatter returns the cell as displayed, so a numeric phone such as
                    // 13800000001 keeps its digits instead of a double, and a missing cell gives
                    // "".
                    val phone = DataFormatter().formatCellValue(row.getCell(2))
                    val address = row.getCell(3)?.stringCellValue ?: ""
                    
                    // 检查是否已经导入过相同电话的客户（避免重复数据）
                    if (phone.isNotEmpty() && importedPhones.contains(phone)) {
                        println("CustomerRepository: 跳过Excel中的重复客户 (电话: $phone)")
                        continue
                    }
                    if (phone.isNotEmpty()) {
                        importedPhones.add(phone)
                    }
                    
                    // 创建客户对象
                    val customer = Customer(
                        id = customerId,
                        name = name,
                        phone = phone,
                        address = address
                    )
                    
                    customers.add(customer)
                }
                } finally {
                    workbook.close()
                }
            }
            
            // 导入客户数据
            if (customers.isNotEmpty()) {
                // 检查是否有重复客户（根据电话去重）- Excel导入也需要去重
                val existingPhones = _customers.map { it.phone }.toSet()
                // Unlike the JSON import, customers with an empty phone are dropped here.
                val uniqueCustomers = customers.filter { it.phone.isNotEmpty() && it.phone !in existingPhones }
                
                if (uniqueCustomers.isNotEmpty()) {
                    _customers.addAll(uniqueCustomers)
                    saveData(rethrow = true)
                    // The skipped count includes both empty-phone rows and phones already stored.
                    val skippedDuplicates = customers.size - uniqueCustomers.size
                    Toast.makeText(
                        context, 
                        "成功导入${uniqueCustomers.size}个客户${if (skippedDuplicates > 0) "，跳过${skippedDuplicates}个重复客户" else ""}", 
                        Toast.LENGTH_SHORT
                    ).show()
                    return uniqueCustomers.size
                } else {
                    Toast.makeText(context, "没有新的客户数据需要导入", Toast.LENGTH_SHORT).show()
                    return 0
                }
            } else {
                Toast.makeText(context, "文件中没有有效的客户数据", Toast.LENGTH_SHORT).show()
                return 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            return 0
        }
    }
    
    private fun getSampleCustomers(): List<Customer> {
        return listOf(
            Customer(
                id = "c1",
                name = "赵甲",
                phone = "13800000001",
                address = "示例村一",
                type = "零售户",
                notes = "经常批发化肥"
            ),
            Customer(
                id = "c2",
                name = "钱乙",
                phone = "13800000002",
                address = "示例村二",
                type = "批发商",
                notes = "信誉良好"
            ),
            Customer(
                id = "c3",
                name = "孙丙",
                phone = "13800000003",
                address = "示例村三",
                type = "零售户",
                notes = ""
            )
        )
    }
    
    // 批量添加客户
    fun addCustomers(customers: List<Customer>, syncToCloud: Boolean = false, preserveTimestamp: Boolean = true) {
        // Defaults are the reverse of addCustomer: no upload and the caller's timestamps kept.
        // Each customer saves and bumps dataVersion separately.
        customers.forEach { customer ->
            addCustomer(customer, syncToCloud, preserveTimestamp)
        }
    }
    
    /**
     * Drops every stored customer, other shops included, and keeps updatedAt as given.
     */
    fun replaceAllCustomers(customers: List<Customer>) {
        // 确保 shopId 和 userId 不为空
        val currentShopId = MerchantApplication.getCurrentShopId()
        val currentUserId = MerchantApplication.getCurrentUserId()
        
        // 遍历修复客户，补全 shopId 和 userId
        // 注意：保留原有的 updatedAt
        val fixedCustomers = customers.map { customer ->
            val shopIdToUse = if (customer.shopId.isNullOrBlank()) currentShopId else customer.shopId
            val userIdToUse = if (customer.userId.isNullOrBlank()) currentUserId else customer.userId
            customer.copy(shopId = shopIdToUse, userId = userIdToUse)
        }
        
        // 去重：同一ID保留更新时间最新的记录
        val deduplicated = fixedCustomers.sortedByDescending { it.updatedAt }.distinctBy { it.id }
        
        // Deduplication keeps the newest copy of each id: id "a" with updatedAt 5 and 9 keeps 9.
        // The sort is stable, so on a tie the earlier input wins, and the list ends up newest
        // first.
        _customers.clear()
        _customers.addAll(deduplicated)
        saveData()
    }
    
    /**
     * 仅替换指定店铺下的客户数据
     * @param shopId 店铺ID
     * @param customers 新的客户列表（仅包含该店铺的数据）
     */
    fun replaceCustomersForShop(shopId: String?, customers: List<Customer>) {
        // A blank shop id means the whole list is replaced.
        if (shopId.isNullOrBlank()) {
            // 如果没有 shopId，退回到全量替换
            replaceAllCustomers(customers)
            return
        }
        
        // Incoming customers with a blank shop are put in this shop and given the current user
        // when theirs is blank.
        val currentUserId = MerchantApplication.getCurrentUserId()
        
        // 修复客户数据，确保 shopId 和 userId 正确
        // 注意：保留原有的 updatedAt
        val fixedCustomers = customers.map { customer ->
            val shopIdToUse = if (customer.shopId.isNullOrBlank()) shopId else customer.shopId
            val userIdToUse = if (customer.userId.isNullOrBlank()) currentUserId else customer.userId
            customer.copy(shopId = shopIdToUse, userId = userIdToUse)
        }.sortedByDescending { it.updatedAt }.distinctBy { it.id }
        
        // 移除该店铺的所有旧数据（包括当前用户未设置店铺的客户，以免重复）
        val remainingCustomers = _customers.filterNot { customer ->
            when {
                customer.shopId == shopId -> true
                // Example for shop "s1", user "u1": customers in "s1" and shopless customers of
                // "u1" are removed; "s2" customers and shopless customers of other users stay.
                customer.shopId.isNullOrBlank() && !currentUserId.isNullOrBlank() && customer.userId == currentUserId -> true
                else -> false
            }
        }
        
        // 合并该店铺的新数据，同一ID保留更新时间最新的记录
        _customers.clear()
        // Kept customers and incoming ones compete by id on updatedAt, so a kept record with a
        // newer timestamp wins over the incoming copy.
        _customers.addAll((remainingCustomers + fixedCustomers).sortedByDescending { it.updatedAt }.distinctBy { it.id })
        saveData()
    }
    
    /**
     * 清空所有客户数据（不保存到持久化）
     */
    fun clearAllCustomers() {
        // The saved copy is untouched, and dataVersion is not bumped.
        println("CustomerRepository: 清空所有客户数据")
        _customers.clear()
    }
    
    /**
     * 单个客户加载到内存（不保存到持久化）
     * @param customer 要加载的客户
     */
    fun loadToMemory(customer: Customer) {
        // Upsert by id without saving or notifying; call notifyLoadComplete after a batch so
        // observers refresh.
        val existingIndex = _customers.indexOfFirst { it.id == customer.id }
        if (existingIndex >= 0) {
            _customers[existingIndex] = customer
        } else {
            _customers.add(customer)
        }
        println("CustomerRepository: 加载客户到内存: ${customer.name} (userId: ${customer.userId})")
    }
    
    /**
     * 通知数据加载完成
     * 通知所有观察者数据已变更，触发 UI 刷新
     */
    fun notifyLoadComplete() {
        // Bumps dataVersion without saving.
        println("CustomerRepository: 批量加载完成，客户总数: ${_customers.size}")
        // 通知数据变更
        _dataVersion.value = System.currentTimeMillis()
    }
    
    // 移除所有重复客户（根据电话去重，电话为空的客户保留）
    fun removeAllDuplicates(): Int {
        // Scans the whole list in order; the first customer with each non-empty phone is kept and
        // later ones are removed, across shops and deleted records. Returns how many were found.
        val uniqueCustomers = mutableMapOf<String, Customer>()
        val duplicates = mutableListOf<Customer>()
        
        for (customer in _customers) {
            if (customer.phone.isNotEmpty()) {
                if (customer.phone in uniqueCustomers) {
                    // 找到重复电话，记录为重复客户
                    duplicates.add(customer)
                } else {
                    uniqueCustomers[customer.phone] = customer
                }
            }
        }
        
        if (duplicates.isNotEmpty()) {
            _customers.removeAll(duplicates)
            saveData()
            println("CustomerRepository: 已移除 ${duplicates.size} 个重复客户")
        }
        
        return duplicates.size
    }
    
    // 将客户加入同步队列，防抖后批量同步到云端
    private fun syncToSupabase(customer: Customer) {
        // While disabled the id is not queued at all, so the change is not sent when sync is
        // turned back on.
        if (!autoSyncEnabled) return
        
        // The set is shared with the batch coroutine on the IO dispatcher, so every access locks
        // it.
        synchronized(pendingSyncCustomers) {
            pendingSyncCustomers.add(customer.id)
        }
        println("CustomerRepository: 客户 ${customer.name} 已加入同步队列")
        
        // Example: changes at 0 s and 1.5 s cancel the first batch; one batch at 3.5 s sends both
        // ids.
        syncDebounceJob?.cancel()
        syncDebounceJob = syncScope.launch {
            delay(SYNC_DEBOUNCE_DELAY)
            
            // Copying and clearing under one lock means ids queued during the upload wait for the
            // next batch.
            val customersToSync = synchronized(pendingSyncCustomers) {
                val list = pendingSyncCustomers.toList()
                pendingSyncCustomers.clear()
                list
            }
            
            if (customersToSync.isEmpty()) return@launch
            
            println("CustomerRepository: ⏱️ 开始增量同步 ${customersToSync.size} 个客户")
            
            for (customerId in customersToSync) {
                // Customers are looked up by id when the batch runs, so the latest in-memory state
                // is sent, including edits made during the 2 s wait. Soft-deleted customers are
                // sent as well, so the deletion reaches the cloud.
                val customer = withContext(Dispatchers.Main) {
                    // The list is read on the Main dispatcher; a customer no longer in the list is
                    // skipped.
                    _customers.find { it.id == customerId }
                } ?: continue
                try {
                    syncSingleCustomer(customer)
                    println("CustomerRepository: ✅ 同步成功 - ${customer.name}")
                } catch (e: Exception) {
                    println("CustomerRepository: ❌ 同步失败 - ${customer.name}: ${e.message}")
                    // A failed id is queued again but no new batch is scheduled, so it is sent
                    // with the batch after the next change.
                    synchronized(pendingSyncCustomers) {
                        pendingSyncCustomers.add(customerId)
                    }
                }
            }
        }
    }
    
    private suspend fun syncSingleCustomer(customer: Customer) {
        // Without API configuration this returns normally, so the caller counts it as success and
        // does not queue it again.
        if (!ApiConfig.isConfigured()) {
            println("CustomerRepository: ⚠️ 用户未登录，跳过同步")
            return
        }
        
        println("CustomerRepository: ★ 开始同步客户 ${customer.name} (avatarUrl: ${customer.avatarUrl})")
        // A failed result becomes an exception so that the batch loop queues the id again.
        val result = ApiSyncService.syncSingleCustomer(customer)
        if (result.success) {
            println("CustomerRepository: ✅ 同步成功 - ${customer.name}")
        } else {
            println("CustomerRepository: ❌ 同步失败 - ${customer.name}: ${result.message}")
            throw Exception(result.message)
        }
    }
    
    /**
     * 设置是否启用自动同步
     */
    fun setAutoSync(enabled: Boolean) {
        // Affects only later queueing; a batch already scheduled still runs.
        autoSyncEnabled = enabled
        println("CustomerRepository: 自动同步已${if (enabled) "启用" else "禁用"}")
    }
}
