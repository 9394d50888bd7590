/*
 * Keeps delivery tasks in step between a REST backend reached through ApiConfig.httpClient, a
 * ConcurrentHashMap cache keyed by task id, and on-device storage through LocalPersistence and
 * SharedPreferences. Network methods run blocking OkHttp calls on Dispatchers.IO and mostly return
 * Result, so HTTP errors and exceptions become failures. syncOrdersToCloud, getTodayPendingCount
 * and fetchProductsInfo instead fall back to false, zero or an empty map. Task rows are read by
 * parseTask, which accepts camelCase or snake_case keys and takes lists either as arrays or as
 * JSON text. createTask, updateTask and updateTaskCache (used by the proof edit helpers) put tasks
 * in the cache, and loadTasksFromLocal refills it from storage.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.model.DeliveryProofType
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.OrderProductItem
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.data.model.TaskOrderItem
import com.caldaria.merchant.data.model.TaskPriority
import com.caldaria.merchant.data.model.TaskStatus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 商家端配送任务仓库
 *
 * 负责配送任务的云端持久化存储与本地缓存
 *
 * 功能：
 * - 从真实订单创建配送任务
 * - 配送任务、司机绑定、配送信息存储到云端
 * - 任务状态同步
 * - 配送凭证上传
 */
@Singleton
class DeliveryTaskRepository @Inject constructor() {

    /**
     * The table and path names are joined onto ApiConfig.API_BASE_URL to form request URLs, and
     * TAG labels the log output.
     */
    companion object {
        private const val TAG = "DeliveryTaskRepository"
        private const val TABLE_NAME = "delivery_tasks"
        private const val PROOFS_TABLE_NAME = "task_delivery_proofs"
        private const val STORAGE_BUCKET = "product-images"
    }

    // ========== 内存缓存（用于快速访问） ==========

    internal val tasksCache = java.util.concurrent.ConcurrentHashMap<String, DeliveryTask>()

    // ========== 配送任务管理 ==========

    /**
     * 创建配送任务
     *
     * @param task 配送任务实体
     * @return 创建结果
     */
    suspend fun createTask(task: DeliveryTask): Result<DeliveryTask> = withContext(Dispatchers.IO) {
        // Sends the camelCase body from taskToJsonForApi, which has no id or timestamps, so the
        // server fills them in. The reply is read as a JSON array and only its first element is
        // used. An empty array still counts as success: it hands back the input task unchanged and
        // does not put it in tasksCache.
        try {
            val requestBody = taskToJsonForApi(task).toString()
            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$TABLE_NAME")
                .post(requestBody.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks this IO thread until the response arrives, and body?.string() reads
            // the body fully and closes it.
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // A null body or a non-2xx code becomes a failure that carries the HTTP code. A body
            // that is not a JSON array makes JSONArray throw, and the catch below turns that into
            // a failure too.
            if (response.isSuccessful && responseBody != null) {
                val responseArray = JSONArray(responseBody)
                if (responseArray.length() > 0) {
                    val createdTask = parseTask(responseArray.getJSONObject(0))
                    // The server's version is cached, keyed by the id the server returned rather
                    // than by the input task.
                    tasksCache[createdTask.id] = createdTask
                    Log.i(TAG, "配送任务创建成功: ${createdTask.taskNumber}")
                    Result.success(createdTask)
                } else {
                    Result.success(task)
                }
            } else {
                // The response body is only logged; the returned exception holds just the status
                // code.
                Log.e(TAG, "创建配送任务失败: $responseBody")
                Result.failure(Exception("创建失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "创建配送任务异常", e)
            Result.failure(e)
        }
    }

    /**
     * 获取本地缓存的配送任务列表
     */
    fun getCachedTasks(): List<DeliveryTask> {
        // 按创建时间降序
        return tasksCache.values.toList().sortedByDescending { it.createdAt }
    }

    /**
     * 同步订单到云端（创建配送任务）
     *
     * @param orderIds 需要同步的订单 ID 列表
     * @param shopId 商家 ID
     * @return 是否同步成功
     */
    suspend fun syncOrdersToCloud(orderIds: List<String>, shopId: String): Boolean = withContext(Dispatchers.IO) {
        // Posts {shopId, orderIds} to the sync endpoint and reports only whether the status was
        // 2xx; the body is never read. Network exceptions are logged and also give false, so a
        // transport error and a rejected request look the same to callers.
        try {
            val requestBody = JSONObject().apply {
                put("shopId", shopId)
                put("orderIds", JSONArray(orderIds))
            }.toString()

            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$TABLE_NAME/sync")
                .post(requestBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            // Closing first does not affect the check below, because isSuccessful and code come
            // from the status line held on the Response, not from the body.
            response.close()
            if (!response.isSuccessful) {
                Log.e(TAG, "同步订单到云端失败: ${response.code}")
            }
            response.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "同步订单到云端异常", e)
            false
        }
    }

    /**
     * 从云端获取所有配送任务
     *
     * @param shopId 店铺 ID
     * @return 配送任务列表
     */
    suspend fun getTasksByShopId(shopId: String): Result<List<DeliveryTask>> = withContext(Dispatchers.IO) {
        // Fetches every task of the shop, most recently updated first, and parses each row with
        // parseTask. Parsed tasks are returned but never written back into tasksCache. Only the
        // proofs list may be borrowed from the cache.
        try {
            Log.d(TAG, "========== getTasksByShopId 调用 ==========")
            Log.d(TAG, "shopId: $shopId")
            val url = "${ApiConfig.API_BASE_URL}/$TABLE_NAME?shop_id=$shopId&order=updated_at.desc"
            Log.d(TAG, "请求 URL: $url")
            
            val request = Request.Builder()
                .url(url)
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            Log.d(TAG, "响应状态码: ${response.code}, isSuccessful: ${response.isSuccessful}")
            // Only the first 1000 characters of the body are logged, which keeps large task lists
            // from flooding logcat.
            Log.d(TAG, "响应体: ${responseBody?.take(1000)}")

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                val tasks = mutableListOf<DeliveryTask>()
                
                for (i in 0 until jsonArray.length()) {
                    val taskJson = jsonArray.getJSONObject(i)
                    
                    // 解析 proofs 字段
                    val proofsStr = taskJson.optString("proofs", "")
                    val parsedTask = parseTask(taskJson)
                    
                    // 如果云端 proofs 为空或不完整，尝试从本地缓存补充
                    if (parsedTask.deliveryProofs.isEmpty() || proofsStr.isBlank()) {
                        val cachedTask = tasksCache[parsedTask.id]
                        if (cachedTask != null && cachedTask.deliveryProofs.isNotEmpty()) {
                            Log.d(TAG, "☆☆☆ 云端 proofs 为空，使用本地缓存补充: ${parsedTask.taskNumber}")
                            // copy keeps every other field from the cloud row, so only the proof
                            // list comes from the cache.
                            tasks.add(parsedTask.copy(deliveryProofs = cachedTask.deliveryProofs))
                            continue
                        }
                    }
                    
                    tasks.add(parsedTask)
                }
                
                Log.d(TAG, "解析到 ${tasks.size} 个任务")
                Result.success(tasks)
            } else {
                Log.e(TAG, "获取配送任务失败: $responseBody")
                Result.failure(Exception("获取失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取配送任务异常", e)
            Result.failure(e)
        }
    }

    /**
     * 批量获取任务的配送凭证（当前返回空结果）
     */
    internal suspend fun fetchProofsForTasks(taskIds: List<String>): Map<String, List<TaskDeliveryProof>> {
        return emptyMap()
    }

    /**
     * 获取指定状态的配送任务
     *
     * @param shopId 店铺 ID
     * @param status 任务状态
     * @return 配送任务列表
     */
    suspend fun getTasksByStatus(shopId: String, status: TaskStatus): Result<List<DeliveryTask>> = withContext(Dispatchers.IO) {
        try {
            // The enum name is lowercased to match server values, e.g. TaskStatus.PUBLISHED
            // becomes status=published. Unlike getTasksByShopId, proofs are not filled in from the
            // cache, and nothing is logged.
            val url = "${ApiConfig.API_BASE_URL}/$TABLE_NAME?shop_id=$shopId&status=${status.name.lowercase()}&order=updated_at.desc"
            val request = Request.Builder()
                .url(url)
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                val tasks = mutableListOf<DeliveryTask>()
                for (i in 0 until jsonArray.length()) {
                    tasks.add(parseTask(jsonArray.getJSONObject(i)))
                }
                Result.success(tasks)
            } else {
                Result.failure(Exception("获取失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取单个配送任务详情
     *
     * @param taskId 任务 ID
     * @return 任务详情
     */
    suspend fun getTaskById(taskId: String): Result<DeliveryTask?> = withContext(Dispatchers.IO) {
        try {
            // An empty array means the id is unknown and yields success(null), so callers must
            // handle null apart from a failure result.
            val url = "${ApiConfig.API_BASE_URL}/$TABLE_NAME?id=$taskId"
            val request = Request.Builder()
                .url(url)
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                if (jsonArray.length() > 0) {
                    Result.success(parseTask(jsonArray.getJSONObject(0)))
                } else {
                    Result.success(null)
                }
            } else {
                Result.failure(Exception("获取失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 根据批次ID查找任务
     *
     * @param batchId 批次ID
     * @return 任务详情（如果存在）
     */
    suspend fun getTaskByBatchId(batchId: String): Result<DeliveryTask?> = withContext(Dispatchers.IO) {
        try {
            // The request has no batch filter. All tasks of the current shop are downloaded and
            // searched here. When getCurrentShopId() is null, orEmpty() sends an empty shop_id.
            val url = "${ApiConfig.API_BASE_URL}/$TABLE_NAME?shop_id=${com.caldaria.merchant.MerchantApplication.getCurrentShopId().orEmpty()}&order=updated_at.desc"
            val request = Request.Builder()
                .url(url)
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                var foundTask: DeliveryTask? = null
                
                for (i in 0 until jsonArray.length()) {
                    val taskJson = jsonArray.optJSONObject(i) ?: continue
                    // Only the camelCase batchIds key is read. optString returns an array value as
                    // its JSON text, so both a real array and a JSON string parse below, and a
                    // missing key defaults to the empty list "[]".
                    val batchIdsStr = taskJson.optString("batchIds", "[]")
                    try {
                        val batchIdsArray = JSONArray(batchIdsStr)
                        val batchIds = mutableListOf<String>()
                        for (j in 0 until batchIdsArray.length()) {
                            batchIds.add(batchIdsArray.getString(j))
                        }
                        // Rows arrive in updated_at descending order and the loop stops at the
                        // first hit, so when several tasks share a batch id the most recently
                        // updated one is returned.
                        if (batchIds.contains(batchId)) {
                            foundTask = parseTask(taskJson)
                            break
                        }
                    } catch (e: Exception) {
                        continue
                    }
                }
                Result.success(foundTask)
            } else {
                Result.failure(Exception("获取失败: ${response.code}"))
            }
        } catch (e: Exception) {
            // Every failure, HTTP or exception, returns a failure result, so callers can tell it
            // apart from "not found", which is success(null).
            Result.failure(e)
        }
    }

    /**
     * 更新配送任务
     *
     * @param task 任务实体
     * @return 更新结果
     */
    suspend fun updateTask(task: DeliveryTask): Result<DeliveryTask> = withContext(Dispatchers.IO) {
        // Copies the task with updatedAt set to now, serializes it with the snake_case taskToJson,
        // and PATCHes it to the per-task endpoint. Success needs a non-empty JSON array in the
        // reply. An empty array is reported as a failure here, while createTask accepts one.
        try {
            val taskJson = taskToJson(task.copy(updatedAt = System.currentTimeMillis()))
            
            val request = Request.Builder()
                .url("https://api.merchant-backend.example/api/tasks/${task.id}")
                .patch(taskJson.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val responseArray = JSONArray(responseBody)
                if (responseArray.length() > 0) {
                    val updatedTask = parseTask(responseArray.getJSONObject(0))
                    // The cache takes the server copy, so any field the server changed replaces
                    // the local value.
                    tasksCache[updatedTask.id] = updatedTask
                    Log.i(TAG, "任务更新成功: ${updatedTask.taskNumber}")
                    Result.success(updatedTask)
                } else {
                    Result.failure(Exception("更新失败：返回数据为空"))
                }
            } else {
                Log.e(TAG, "更新任务失败: $responseBody")
                Result.failure(Exception("更新失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新任务异常", e)
            Result.failure(e)
        }
    }

    /**
     * 根据批次ID删除配送任务
     *
     * @param batchId 批次ID
     * @return 删除结果
     */
    suspend fun deleteTaskByBatchId(batchId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Resolves the batch to a task through getTaskByBatchId, then deletes that task by id.
        // getOrNull folds a lookup failure into the same "not found" failure used for an absent
        // batch, so the lookup's own error is not passed on. Neither step touches tasksCache.
        try {
            val findResult = getTaskByBatchId(batchId)
            val existingTask = findResult.getOrNull()
            if (existingTask == null) {
                return@withContext Result.failure(Exception("未找到该批次对应的任务"))
            }
            // deleteTask's Result is returned as is, so its HTTP failure reaches the caller.
            return@withContext deleteTask(existingTask.id)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Tells whether a new task may be created for a batch. It returns (true, null) when no task
     * has that batch or the existing one is still DRAFT, and otherwise (false, status name); e.g.
     * a PUBLISHED task yields (false, "PUBLISHED"). getOrThrow rethrows a lookup failure so that
     * it reaches the catch rather than being read as "creatable".
     */
    suspend fun checkBatchTaskCreatable(batchId: String): Result<Pair<Boolean, String?>> = withContext(Dispatchers.IO) {
        try {
            val findResult = getTaskByBatchId(batchId)
            val existingTask = findResult.getOrThrow()
            
            if (existingTask == null) {
                return@withContext Result.success(Pair(true, null))
            }
            
            return@withContext if (existingTask.status == TaskStatus.DRAFT) {
                Result.success(Pair(true, null))
            } else {
                Result.success(Pair(false, existingTask.status.name))
            }
        } catch (e: Exception) {
            // Lookup errors are returned as a failure result.
            return@withContext Result.failure(e)
        }
    }

    /**
     * 更新任务状态
     *
     * @param taskId 任务 ID
     * @param status 新状态
     */
    suspend fun updateTaskStatus(taskId: String, status: TaskStatus): Result<Unit> = withContext(Dispatchers.IO) {
        // PATCHes only status and updated_at. The status is sent lowercased, e.g. ASSIGNED becomes
        // "assigned", and tasksCache is not changed.
        try {
            val requestBody = JSONObject().apply {
                put("status", status.name.lowercase())
                // Gson renders the Long as its decimal digits, so updated_at is sent as a JSON
                // string of epoch milliseconds, not as a number or an ISO timestamp.
                put("updated_at", com.google.gson.Gson().toJson(System.currentTimeMillis()))
            }.toString()

            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$TABLE_NAME/$taskId")
                .patch(requestBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            // The body is not needed here; only the status code decides the result.
            response.close()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("更新失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 发布任务给司机
     *
     * @param taskId 任务 ID
     */
    suspend fun publishTask(taskId: String): Result<Unit> {
        // Publishing is only a status change to PUBLISHED through updateTaskStatus, so no other
        // field, such as publishedAt, is sent.
        return updateTaskStatus(taskId, TaskStatus.PUBLISHED)
    }

    /**
     * Issues DELETE on the task path and reports only the status code. tasksCache is not changed,
     * so getCachedTasks can still return the deleted task.
     */
    suspend fun deleteTask(taskId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$TABLE_NAME/$taskId")
                .delete()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            response.close()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("删除失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 分配司机
     *
     * @param taskId 任务 ID
     * @param driver 司机
     */
    suspend fun assignDriver(taskId: String, driver: ShopMember): Result<Unit> = withContext(Dispatchers.IO) {
        // Writes the driver id, the phone and an assigned status in one PATCH, without touching
        // tasksCache. The status is the literal "assigned" rather than a value taken from
        // TaskStatus, so it has to match the lowercased enum names the other writers send.
        try {
            val requestBody = JSONObject().apply {
                put("driver_id", driver.id)
                put("assigned_driver_name", driver.phone) // 临时方案：使用手机号
                put("assigned_driver_phone", driver.phone)
                put("status", "assigned")
                put("updated_at", com.google.gson.Gson().toJson(System.currentTimeMillis()))
            }.toString()

            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$TABLE_NAME/$taskId")
                .patch(requestBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            response.close()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("更新失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ========== 统计信息 ==========

    /**
     * 获取今日待配送数量
     */
    suspend fun getTodayPendingCount(shopId: String): Result<Int> = withContext(Dispatchers.IO) {
        // Counts tasks created today in the device time zone whose status is draft, published,
        // assigned or unpicked. It fetches the matching rows and takes the array length. Any HTTP
        // error or exception returns success(0), so a failed request looks the same as a day with
        // nothing pending.
        try {
            val todayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
            // todayStart is local midnight in epoch milliseconds, and todayEnd adds 86,400,000 ms,
            // one 24-hour span. The filter below treats the range as half-open: gte the start, lt
            // the end.
            val todayEnd = todayStart + 86400000L

            // created_at appears twice in the query so that both bounds apply, and status uses the
            // in.(...) list form.
            val url = "${ApiConfig.API_BASE_URL}/$TABLE_NAME?shop_id=$shopId&status=in.(draft,published,assigned,unpicked)&created_at=gte.$todayStart&created_at=lt.$todayEnd"
            val request = Request.Builder().url(url).build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                Result.success(jsonArray.length())
            } else {
                Result.success(0)
            }
        } catch (e: Exception) {
            Result.success(0)
        }
    }

    // ========== 本地缓存管理 ==========

    /**
     * 清空缓存
     */
    fun clearCache() {
        // Empties only the in-memory map. The Room and SharedPreferences copies remain, so a later
        // loadTasksFromLocal can bring the tasks back.
        tasksCache.clear()
    }

    /**
     * 更新本地缓存中的任务并保存到本地持久化存储
     * 用于在提交配送凭证后立即更新本地状态
     */
    fun updateTaskCache(task: DeliveryTask) {
        // Replaces any entry with the same id, then rewrites the whole local store from the full
        // map, not just this task.
        tasksCache[task.id] = task
        Log.d(TAG, "任务缓存已更新: ${task.taskNumber}, 凭证数: ${task.deliveryProofs.size}")
        
        // 同时保存到本地持久化存储
        saveTasksToLocal()
    }

    /**
     * 保存任务到本地持久化存储
     */
    internal fun saveTasksToLocal() {
        // Writes the full cache twice: replaceDeliveryTasks gets the list first, then a camelCase
        // JSON copy from taskToJsonForLocal goes to SharedPreferences under tasks_data. Errors are
        // only logged and never reach the caller.
        try {
            val roomSaved = LocalPersistence.replaceDeliveryTasks(tasksCache.values.toList())
            // With no application instance the method returns here, after the Room write above has
            // already happened, and the preferences copy is left as it was.
            val context = com.caldaria.merchant.MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences("delivery_tasks_prefs", Context.MODE_PRIVATE)
            
            // 将任务缓存序列化为 JSON
            val tasksArray = JSONArray()
            // The map is iterated live. ConcurrentHashMap iteration does not throw if another
            // thread edits the map meanwhile, but the result may then differ from the list handed
            // to Room above.
            tasksCache.values.forEach { task ->
                tasksArray.put(taskToJsonForLocal(task))
            }
            
            // apply() queues the write in the background and reports no error, so the log line
            // below does not prove the data reached disk.
            prefs.edit().putString("tasks_data", tasksArray.toString()).apply()
            Log.d(TAG, "★★★ 已保存 ${tasksCache.size} 个任务到本地存储, Room=$roomSaved")
        } catch (e: Exception) {
            Log.e(TAG, "保存任务到本地失败", e)
        }
    }

    /**
     * 将任务转换为本地存储 JSON（与云端格式分开）
     * 本地保存字段名使用驼峰式，与 parseTaskFromLocal 对应
     */
    private fun taskToJsonForLocal(task: DeliveryTask): JSONObject {
        // Null strings are saved as "" and null timestamps as 0L. parseTaskFromLocal turns blank
        // strings and non-positive times back into null, so a real empty string cannot be told
        // apart from null after a round trip. Enums are saved by exact name for valueOf.
        return JSONObject().apply {
            put("id", task.id)
            put("taskNumber", task.taskNumber)
            put("shopId", task.shopId)
            put("driverId", task.driverId ?: "")
            put("driverName", task.driverName ?: "")
            put("driverPhone", task.driverPhone ?: "")
            put("customerName", task.customerName ?: "")
            put("customerPhone", task.customerPhone ?: "")
            put("customerAddress", task.customerAddress ?: "")
            put("status", task.status.name)
            put("priority", task.priority.name)
            put("orderIds", JSONArray(task.orderIds))
            put("batchIds", JSONArray(task.batchIds))
            put("scheduledDate", task.scheduledDate ?: "")
            put("scheduledTime", task.scheduledTime ?: "")
            put("notes", task.notes)
            put("createdAt", task.createdAt)
            put("publishedAt", task.publishedAt ?: 0L)
            put("acceptedAt", task.acceptedAt ?: 0L)
            put("completedAt", task.completedAt ?: 0L)
            put("updatedAt", task.updatedAt)
            
            // 序列化 batchItems（批次商品清单）
            val batchItemsArray = JSONArray()
            // Unlike taskToJson, every item field is saved here, including imageUrl, so the item
            // list survives a local round trip whole.
            task.batchItems.forEach { item ->
                batchItemsArray.put(JSONObject().apply {
                    put("id", item.id)
                    put("productId", item.productId)
                    put("productName", item.productName)
                    put("quantity", item.quantity)
                    put("unit", item.unit)
                    put("price", item.price)
                    put("subTotal", item.subTotal)
                    put("specification", item.specification)
                    put("weight", item.weight)
                    put("imageUrl", item.imageUrl)
                })
            }
            put("batchItems", batchItemsArray)
            
            // 序列化 deliveryProofs（配送凭证）
            val proofsArray = JSONArray()
            // Proofs keep uploadedBy and uploadedByName here; the cloud form in taskToJson leaves
            // both out.
            task.deliveryProofs.forEach { proof ->
                proofsArray.put(JSONObject().apply {
                    put("id", proof.id)
                    put("taskId", proof.taskId)
                    put("type", proof.type.name)
                    put("imageUri", proof.imageUri)
                    put("imageUrl", proof.imageUrl ?: "")
                    put("description", proof.description)
                    put("uploadedBy", proof.uploadedBy ?: "")
                    put("uploadedByName", proof.uploadedByName ?: "")
                    put("location", proof.location ?: "")
                    put("createdAt", proof.createdAt)
                })
            }
            put("deliveryProofs", proofsArray)
        }
    }

    /**
     * 从本地存储 JSON 解析任务（与云端格式分开）
     * 读取驼峰式字段名
     */
    private fun parseTaskFromLocal(json: JSONObject): DeliveryTask {
        // 解析 deliveryProofs
        val deliveryProofsArray = json.optJSONArray("deliveryProofs") ?: JSONArray()
        // getJSONObject throws on an element that is not an object. That aborts this whole parse
        // and lands in loadTasksFromLocal's catch.
        val deliveryProofs = mutableListOf<TaskDeliveryProof>()
        for (j in 0 until deliveryProofsArray.length()) {
            val proofJson = deliveryProofsArray.getJSONObject(j)
            // A missing or unknown type name falls back to DELIVERY_PHOTO, and a missing createdAt
            // falls back to the current time.
            deliveryProofs.add(TaskDeliveryProof(
                id = proofJson.optString("id"),
                taskId = proofJson.optString("taskId"),
                type = try { DeliveryProofType.valueOf(proofJson.optString("type")) } catch (e: Exception) { DeliveryProofType.DELIVERY_PHOTO },
                imageUri = proofJson.optString("imageUri"),
                imageUrl = proofJson.optString("imageUrl").takeIf { it.isNotBlank() },
                description = proofJson.optString("description"),
                uploadedBy = proofJson.optString("uploadedBy").takeIf { it.isNotBlank() },
                uploadedByName = proofJson.optString("uploadedByName").takeIf { it.isNotBlank() },
                location = proofJson.optString("location").takeIf { it.isNotBlank() },
                createdAt = proofJson.optLong("createdAt", System.currentTimeMillis())
            ))
        }
        
        // Missing arrays are read as empty lists, so tasks saved without orderIds or batchIds
        // still load.
        val orderIdsArray = json.optJSONArray("orderIds") ?: JSONArray()
        val orderIds = mutableListOf<String>()
        for (i in 0 until orderIdsArray.length()) {
            orderIds.add(orderIdsArray.getString(i))
        }
        
        val batchIdsArray = json.optJSONArray("batchIds") ?: JSONArray()
        val batchIds = mutableListOf<String>()
        for (i in 0 until batchIdsArray.length()) {
            batchIds.add(batchIdsArray.getString(i))
        }
        
        // 解析 batchItems（批次商品清单）
        val batchItemsArray = json.optJSONArray("batchItems") ?: JSONArray()
        val batchItems = mutableListOf<OrderProductItem>()
        for (i in 0 until batchItemsArray.length()) {
            val itemJson = batchItemsArray.getJSONObject(i)
            // Absent numbers default to 0. optInt truncates a decimal quantity, e.g. 2.7 is read
            // as 2.
            batchItems.add(OrderProductItem(
                id = itemJson.optString("id"),
                productId = itemJson.optString("productId"),
                productName = itemJson.optString("productName"),
                quantity = itemJson.optInt("quantity"),
                unit = itemJson.optString("unit"),
                price = itemJson.optDouble("price", 0.0),
                subTotal = itemJson.optDouble("subTotal", 0.0),
                specification = itemJson.optString("specification"),
                weight = itemJson.optDouble("weight", 0.0),
                imageUrl = itemJson.optString("imageUrl")
            ))
        }
        
        // Enum names that valueOf rejects fall back to DRAFT and NORMAL. The 0 written for null
        // timestamps comes back as null through takeIf { it > 0 }.
        return DeliveryTask(
            id = json.optString("id"),
            taskNumber = json.optString("taskNumber"),
            shopId = json.optString("shopId"),
            driverId = json.optString("driverId").takeIf { it.isNotBlank() },
            driverName = json.optString("driverName").takeIf { it.isNotBlank() },
            driverPhone = json.optString("driverPhone").takeIf { it != null && it.isNotBlank() },
            customerName = json.optString("customerName").takeIf { it.isNotBlank() },
            customerPhone = json.optString("customerPhone").takeIf { it.isNotBlank() },
            customerAddress = json.optString("customerAddress").takeIf { it.isNotBlank() },
            status = try { TaskStatus.valueOf(json.optString("status")) } catch (e: Exception) { TaskStatus.DRAFT },
            priority = try { TaskPriority.valueOf(json.optString("priority")) } catch (e: Exception) { TaskPriority.NORMAL },
            orderIds = orderIds,
            batchIds = batchIds,
            scheduledDate = json.optString("scheduledDate").takeIf { it.isNotBlank() },
            scheduledTime = json.optString("scheduledTime").takeIf { it.isNotBlank() },
            notes = json.optString("notes"),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            publishedAt = json.optLong("publishedAt").takeIf { it > 0 },
            acceptedAt = json.optLong("acceptedAt").takeIf { it > 0 },
            completedAt = json.optLong("completedAt").takeIf { it > 0 },
            updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
            batchItems = batchItems,
            deliveryProofs = deliveryProofs
        )
    }

    /**
     * 从本地存储加载配送任务
     */
    fun loadTasksFromLocal() {
        // Once LocalPersistence reports the data as migrated, Room data wins: the cache is
        // replaced from it and SharedPreferences are not read. Otherwise the JSON in
        // SharedPreferences is parsed into the cache and passed to migrateDeliveryTasks, and a
        // missing value migrates an empty list. Exceptions are only logged.
        try {
            val localData = LocalPersistence.readDeliveryTaskData()
            if (localData.migrated) {
                tasksCache.clear()
                localData.tasks.forEach { tasksCache[it.id] = it }
                Log.d(TAG, "★★★ 从 Room 加载了 ${tasksCache.size} 个配送任务")
                return
            }
            val context = com.caldaria.merchant.MerchantApplication.instance ?: return
            val prefs = context.getSharedPreferences("delivery_tasks_prefs", Context.MODE_PRIVATE)
            val tasksData = prefs.getString("tasks_data", null)
            
            if (tasksData != null) {
                val tasksArray = JSONArray(tasksData)
                // The cache is cleared only after the outer array has parsed, so a malformed
                // tasks_data string leaves the existing cache intact. A bad element later in the
                // loop leaves the map partly filled and skips the migration call.
                tasksCache.clear()

                for (i in 0 until tasksArray.length()) {
                    val taskIdx = tasksArray.getJSONObject(i)
                    val task = parseTaskFromLocal(taskIdx)
                    tasksCache[task.id] = task
                }
                // The migration receives the map's values, so duplicate ids in tasks_data collapse
                // to the last one parsed.
                LocalPersistence.migrateDeliveryTasks(tasksCache.values.toList())

                Log.d(TAG, "★★★ 从本地加载了 ${tasksCache.size} 个任务")
            } else {
                LocalPersistence.migrateDeliveryTasks(emptyList())
            }
        } catch (e: Exception) {
            Log.e(TAG, "从本地加载任务失败", e)
        }
    }

    // ========== 配送凭证 ==========

    /**
     * 添加一张配送凭证（图片地址），保存到任务并返回更新后的任务
     */
    suspend fun addDeliveryProof(taskId: String, imageUri: String): Result<DeliveryTask> =
        replaceTaskProofs(taskId) { task ->
            task.deliveryProofs + TaskDeliveryProof(taskId = task.id, imageUri = imageUri)
        }

    /**
     * 删除一张配送凭证，返回更新后的任务
     */
    suspend fun deleteDeliveryProof(taskId: String, proofId: String): Result<DeliveryTask> =
        replaceTaskProofs(taskId) { task -> task.deliveryProofs.filterNot { it.id == proofId } }

    /**
     * Shared path for adding and removing proofs. It loads the task, applies change to get the
     * full new proof list, and PATCHes that list to the cloud. Only on success does it store the
     * updated copy through updateTaskCache. A failure from updateTaskProofs passes through map
     * unchanged and leaves the cache untouched.
     */
    private suspend fun replaceTaskProofs(
        taskId: String,
        change: (DeliveryTask) -> List<TaskDeliveryProof>
    ): Result<DeliveryTask> {
        // The server copy is preferred. getOrNull treats a failed fetch like a missing row, and
        // both cases fall back to tasksCache; the call fails only when neither has the task.
        val task = getTaskById(taskId).getOrNull() ?: tasksCache[taskId]
            ?: return Result.failure(Exception("任务不存在"))
        // change sees the proofs of whichever copy was picked above: the server's when the fetch
        // found the task, the cache's otherwise.
        val proofs = change(task)
        return updateTaskProofs(task.id, proofs).map {
            // The local copy stamps updatedAt with the device clock instead of reading back the
            // server's value.
            val updatedTask = task.copy(deliveryProofs = proofs, updatedAt = System.currentTimeMillis())
            updateTaskCache(updatedTask)
            updatedTask
        }
    }

    /**
     * 更新任务的配送凭证（同步到云端）
     *
     * @param taskId 任务 ID
     * @param proofs 配送凭证列表
     */
    suspend fun updateTaskProofs(taskId: String, proofs: List<TaskDeliveryProof>): Result<Unit> = withContext(Dispatchers.IO) {
        // Replaces the whole proofs column with the given list, so callers must pass every proof
        // the task should keep, not only new ones. An empty list writes "[]".
        try {
            // 更新到云端（使用 trim 后的 taskId）
            val cleanTaskId = taskId.trim()
            val proofsArray = JSONArray()
            proofs.forEach { proof ->
                proofsArray.put(JSONObject().apply {
                    put("id", proof.id)
                    put("taskId", proof.taskId)
                    put("type", proof.type.name)
                    put("imageUri", proof.imageUri)
                    put("imageUrl", proof.imageUrl ?: "")
                    put("description", proof.description)
                    put("uploadedBy", proof.uploadedBy ?: "")
                    put("uploadedByName", proof.uploadedByName ?: "")
                    put("location", proof.location ?: "")
                    put("createdAt", proof.createdAt)
                })
            }

            val requestBody = JSONObject().apply {
                put("proofs", proofsArray.toString())  // TEXT 字段存储 JSON 字符串
                put("updated_at", com.google.gson.Gson().toJson(System.currentTimeMillis()))
            }.toString()

            Log.d(TAG, "★★★ 准备更新到云端: taskId=$cleanTaskId, 凭证数=${proofs.size}")
            Log.d(TAG, "★★★ 请求体: $requestBody")

            // The row is chosen by an id=eq. filter on the table URL instead of by an id path
            // segment.
            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$TABLE_NAME?id=eq.$cleanTaskId")
                .patch(requestBody.toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            Log.d(TAG, "★★★ 云端响应: code=${response.code}, body=$responseBody")

            // Only the status code decides success; the body is read just for the log line.
            if (response.isSuccessful) {
                Log.d(TAG, "★★★ 云端更新成功: taskId=$cleanTaskId")
                Result.success(Unit)
            } else {
                Log.e(TAG, "★★★ 云端更新失败: code=${response.code}, body=$responseBody")
                Result.failure(Exception("更新失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 更新任务凭证异常", e)
            Result.failure(e)
        }
    }

    // ========== 辅助方法 ==========

    private fun taskToJson(task: DeliveryTask): JSONObject {
        // Builds the snake_case body that updateTask sends. Null optional fields are left out, and
        // times are written as ISO-8601 text ending in Z through Instant.toString.
        return JSONObject().apply {
            put("id", task.id)
            put("task_number", task.taskNumber)
            put("shop_id", task.shopId)
            task.driverId?.let { put("driver_id", it) }
            task.driverName?.let { put("driver_name", it) }
            task.driverPhone?.let { put("driver_phone", it) }
            // Enums go out lowercased, e.g. NORMAL priority becomes "normal".
            put("status", task.status.name.lowercase())
            put("priority", task.priority.name.lowercase())
            // 使用 JSONArray 而不是手动构建 JSON 字符串
            put("order_ids", JSONArray(task.orderIds))
            put("batch_ids", JSONArray(task.batchIds))
            task.scheduledDate?.let { put("scheduled_date", it) }
            task.scheduledTime?.let { put("scheduled_time", it) }
            put("notes", task.notes)
            put("created_at", java.time.Instant.ofEpochMilli(task.createdAt).toString())
            task.publishedAt?.let { put("published_at", java.time.Instant.ofEpochMilli(it).toString()) }
            task.acceptedAt?.let { put("accepted_at", java.time.Instant.ofEpochMilli(it).toString()) }
            task.completedAt?.let { put("completed_at", java.time.Instant.ofEpochMilli(it).toString()) }
            
            // 保存批次商品清单（使用数据库字段名）
            val itemsArray = JSONArray()
            // Items are sent without imageUrl, so a task rebuilt from this form through parseTask
            // has no item image set.
            task.batchItems.forEach { item ->
                itemsArray.put(JSONObject().apply {
                    put("id", item.id)
                    put("product_id", item.productId)
                    put("product_name", item.productName)
                    put("quantity", item.quantity)
                    put("unit", item.unit)
                    put("price", item.price)
                    put("sub_total", item.subTotal)
                    put("specification", item.specification)
                    put("weight", item.weight)
                })
            }
            put("batch_items", itemsArray)  // 使用数据库字段名
            
            // 保存 deliveryProofs（配送凭证）到 proofs 字段
            val proofsArray = JSONArray()
            // Proofs here leave out uploadedBy and uploadedByName, and location is sent only when
            // set. parseTask reads neither the uploader fields nor location back.
            task.deliveryProofs.forEach { proof ->
                proofsArray.put(JSONObject().apply {
                    put("id", proof.id)
                    put("taskId", proof.taskId)
                    put("type", proof.type.name)
                    put("imageUri", proof.imageUri)
                    put("imageUrl", proof.imageUrl ?: "")
                    put("description", proof.description)
                    put("createdAt", proof.createdAt)
                    proof.location?.let { put("location", it) }
                })
            }
            put("proofs", proofsArray.toString())  // TEXT 字段存储 JSON 字符串
        }
    }

    /**
     * Turns one task row into a DeliveryTask. Each scalar field is looked up under its camelCase
     * key first and its snake_case key second, and list fields may be real arrays or JSON text. id
     * is the only required key: json.getString("id") throws when it is missing, which makes list
     * fetches such as getTasksByShopId fail as a whole.
     */
    internal fun parseTask(json: JSONObject): DeliveryTask {
        // 辅助函数：优先读取驼峰式，回退到下划线式
        fun optStringWithFallback(primary: String, fallback: String): String {
            // Returns "" when both keys are blank or absent.
            return json.optString(primary, "").ifBlank { json.optString(fallback, "") }
        }
        fun optStringOrNull(primary: String, fallback: String): String? {
            val v = json.optString(primary, "").ifBlank { json.optString(fallback, "") }
            // The literal text "null" is treated like blank, e.g. a driver_id of "null" gives a
            // null driverId.
            return v.ifBlank { null }.takeIf { it != "null" }
        }
        fun optLongWithFallback(primary: String, fallback: String): Long? {
            // Values of 0 or below count as absent. optLong returns the 0 default for an ISO text
            // timestamp, so such fields fall through to parseTimestamp in the constructor below.
            val v = json.optLong(primary, 0L).takeIf { it > 0 } ?: json.optLong(fallback, 0L).takeIf { it > 0 }
            return v
        }
        
        // 解析 orderIds - 尝试多种来源
        val orderIds = mutableListOf<String>()
        
        // 尝试从 order_ids（下划线式）获取
        var orderIdsArray = json.optJSONArray("order_ids")
        if (orderIdsArray == null) {
            // 尝试从 orderIds（驼峰式）获取
            orderIdsArray = json.optJSONArray("orderIds")
        }
        
        // 尝试从字符串格式解析
        if (orderIdsArray == null) {
            // Reached only when neither key holds an array. A stored string such as ["o1","o2"] is
            // parsed into an array here, and the text "null" is ignored.
            val orderIdsStr = json.optString("orderIds", "").ifBlank { json.optString("order_ids", "") }
            if (orderIdsStr.isNotBlank() && orderIdsStr != "null") {
                try {
                    orderIdsArray = JSONArray(orderIdsStr)
                    Log.d(TAG, "★★★ parseTask: 从字符串解析 orderIds: $orderIdsStr")
                } catch (e: Exception) {
                    // A malformed string only logs a warning, and orderIds stays empty instead of
                    // failing the task.
                    Log.w(TAG, "★★★ parseTask: 解析 orderIds 字符串失败: $orderIdsStr")
                }
            }
        }
        
        if (orderIdsArray != null) {
            Log.d(TAG, "★★★ parseTask: orderIds JSON = $orderIdsArray")
            for (i in 0 until orderIdsArray.length()) {
                orderIds.add(orderIdsArray.getString(i))
            }
        } else {
            Log.w(TAG, "★★★ parseTask: orderIds 为空！")
        }
        Log.d(TAG, "★★★ parseTask: 解析后 orderIds = $orderIds (数量: ${orderIds.size})")
        
        // 解析 batchIds - 尝试多种来源
        val batchIds = mutableListOf<String>()
        var batchIdsArray = json.optJSONArray("batch_ids")
        if (batchIdsArray == null) {
            batchIdsArray = json.optJSONArray("batchIds")
        }
        // 尝试从字符串格式解析
        if (batchIdsArray == null) {
            // Same string fallback as for orderIds; an unparsable value leaves batchIds empty.
            val batchIdsStr = json.optString("batchIds", "").ifBlank { json.optString("batch_ids", "") }
            if (batchIdsStr.isNotBlank() && batchIdsStr != "null") {
                try {
                    batchIdsArray = JSONArray(batchIdsStr)
                } catch (e: Exception) {
                    Log.w(TAG, "★★★ parseTask: 解析 batchIds 字符串失败: $batchIdsStr")
                }
            }
        }
        if (batchIdsArray != null) {
            for (i in 0 until batchIdsArray.length()) {
                batchIds.add(batchIdsArray.getString(i))
            }
        }
        Log.d(TAG, "★★★ parseTask: 解析后 batchIds = $batchIds (数量: ${batchIds.size})")
        
        // 解析 batchItems（商品清单）- 支持 batch_items（数据库字段名）
        val batchItemsArray = json.optJSONArray("batch_items") ?: json.optJSONArray("batchItems") ?: run {
            // 尝试从字符串格式解析
            val batchItemsStr = json.optString("batchItems", "").ifBlank { json.optString("batch_items", "") }
            // Runs only when neither key holds an array. A blank or "null" string and an
            // unparsable one all give null, which leaves an empty item list.
            if (batchItemsStr.isNotBlank() && batchItemsStr != "null") {
                try {
                    JSONArray(batchItemsStr)
                } catch (e: Exception) {
                    Log.w(TAG, "★★★ parseTask: 解析 batchItems 字符串失败")
                    null
                }
            } else {
                null
            }
        }
        val batchItems = mutableListOf<OrderProductItem>()
        batchItemsArray?.let { arr ->
            for (i in 0 until arr.length()) {
                val itemJson = arr.getJSONObject(i)
                // 优先读取驼峰式字段名，兼容下划线命名
                val productId = itemJson.optString("productId", "").ifBlank { itemJson.optString("product_id", "") }
                // When both name keys are blank, the name falls back to the fixed unknown-product
                // label.
                val productName = itemJson.optString("productName", "").ifBlank { itemJson.optString("product_name", "未知商品") }
                android.util.Log.d("DeliveryTaskRepository", "★★★ parseTask batchItem: productId=$productId, productName=$productName")
                // subTotal takes sub_total unless that reads 0.0, then tries subTotal. id,
                // quantity, unit, price, specification and weight each read a single key, and the
                // item imageUrl is never set here.
                batchItems.add(OrderProductItem(
                    id = itemJson.optString("id", ""),
                    productId = productId,
                    productName = productName,
                    quantity = itemJson.optInt("quantity", 0),
                    unit = itemJson.optString("unit", ""),
                    price = itemJson.optDouble("price", 0.0),
                    subTotal = itemJson.optDouble("sub_total", 0.0).let { if (it == 0.0) itemJson.optDouble("subTotal", 0.0) else it },
                    specification = itemJson.optString("specification", ""),
                    weight = itemJson.optDouble("weight", 0.0)
                ))
            }
        }
        Log.d(TAG, "★★★ parseTask: 解析后 batchItems = ${batchItems.size} 个")
        
        // 解析 deliveryProofs（配送凭证）- 支持 proofs（数据库字段名）
        val deliveryProofs = mutableListOf<TaskDeliveryProof>()
        // Proofs arrive as JSON text in proofs or delivery_proofs. If the column holds a real
        // array, optString yields its JSON text, which parses the same way.
        val proofsStr = json.optString("proofs", "").ifBlank { json.optString("delivery_proofs", "") }
        Log.d(TAG, "★★★ parseTask: 原始 proofs 字段 = '$proofsStr'")
        if (proofsStr.isNotBlank() && proofsStr != "null") {
            try {
                val proofsArray = JSONArray(proofsStr)
                Log.d(TAG, "★★★ parseTask: 解析到 ${proofsArray.length()} 个凭证JSON对象")
                for (i in 0 until proofsArray.length()) {
                    val proofJson = proofsArray.getJSONObject(i)
                    Log.d(TAG, "★★★ parseTask: 凭证[$i] JSON = $proofJson")
                    // 优先读取驼峰式字段名，兼容下划线命名
                    val imageUrl = proofJson.optString("imageUrl", "").ifBlank { proofJson.optString("image_url", "") }
                    Log.d(TAG, "★★★ parseTask: 凭证[$i] imageUrl = '$imageUrl'")
                    // 解析凭证类型，未知类型按配送照片处理
                    val typeRaw = proofJson.optString("type", "")
                    // Matching ignores case because the text is uppercased first, e.g. "receipt"
                    // maps to RECEIPT.
                    val typeUpper = typeRaw.uppercase()
                    val type = when (typeUpper) {
                        "SIGNATURE" -> DeliveryProofType.SIGNATURE
                        "RECEIPT" -> DeliveryProofType.RECEIPT
                        "OTHER" -> DeliveryProofType.OTHER
                        "DELIVERY_PHOTO" -> DeliveryProofType.DELIVERY_PHOTO
                        else -> DeliveryProofType.DELIVERY_PHOTO
                    }
                    // imageUrl is preferred over imageUri.
                    val imageUri = proofJson.optString("imageUri", "").ifBlank { proofJson.optString("image_uri", "") }
                    // 如果 imageUrl 和 imageUri 都为空，跳过这条凭证（无效数据）
                    val finalImageUrl = if (imageUrl.isNotBlank()) imageUrl else imageUri
                    // The chosen value goes through ApiConfig.getImageUrl and is stored in both
                    // imageUri and imageUrl, so a parsed proof no longer keeps the original local
                    // URI.
                    if (finalImageUrl.isNotBlank()) {
                        // 使用 ApiConfig.getImageUrl 处理相对路径，转换为完整 URL
                        val processedImageUrl = ApiConfig.getImageUrl(finalImageUrl)
                        // A proof without an id gets a new random UUID on every parse, so its id
                        // is not stable across reads. taskId always comes from the row's id, and a
                        // created_at in ISO text is not parsed by optLong and becomes the current
                        // time.
                        deliveryProofs.add(TaskDeliveryProof(
                            id = proofJson.optString("id", java.util.UUID.randomUUID().toString()),
                            taskId = json.getString("id"),
                            type = type,
                            imageUri = processedImageUrl,
                            imageUrl = processedImageUrl,
                            description = proofJson.optString("note", "").ifBlank { proofJson.optString("description", "") },
                            createdAt = proofJson.optLong("createdAt", proofJson.optLong("created_at", System.currentTimeMillis()))
                        ))
                        Log.d(TAG, "★★★ parseTask: 成功添加凭证[$i], finalUrl=$processedImageUrl")
                    } else {
                        Log.w(TAG, "★★★ parseTask: 跳过凭证[$i], imageUrl和imageUri都为空")
                    }
                }
                Log.d(TAG, "★★★ parseTask: 最终解析到 ${deliveryProofs.size} 个配送凭证")
            } catch (e: Exception) {
                // The try wraps the whole loop, so one bad element stops parsing at that point
                // while the proofs already added are kept.
                Log.e(TAG, "★★★ parseTask: 解析凭证失败: $proofsStr", e)
            }
        } else {
            Log.d(TAG, "★★★ parseTask: proofs 字段为空或null")
        }
        
        // A blank shopId is derived from the id text before its first "-", e.g. "s1-42" gives
        // "s1", and an id with no dash is used whole. Each time field tries a positive number,
        // then ISO text via parseTimestamp. createdAt and updatedAt default to now, and the other
        // three default to null.
        return DeliveryTask(
            id = json.getString("id"),
            taskNumber = optStringWithFallback("taskNumber", "task_number"),
            shopId = optStringWithFallback("shopId", "shop_id").let { if (it.isBlank()) json.getString("id").substringBefore("-") else it },
            driverId = optStringOrNull("driverId", "driver_id"),
            driverName = optStringOrNull("driverName", "driver_name"),
            driverPhone = optStringOrNull("driverPhone", "driver_phone"),
            customerName = optStringOrNull("customerName", "customer_name"),
            customerPhone = optStringOrNull("customerPhone", "customer_phone"),
            customerAddress = optStringOrNull("customerAddress", "customer_address"),
            status = TaskStatus.fromString(json.optString("status", "draft")),
            priority = TaskPriority.fromString(json.optString("priority", "normal")),
            orderIds = orderIds,
            batchIds = batchIds,
            scheduledDate = optStringOrNull("scheduledDate", "scheduled_date"),
            scheduledTime = optStringOrNull("scheduledTime", "scheduled_time"),
            notes = json.optString("notes", ""),
            createdAt = optLongWithFallback("createdAt", "created_at") ?: parseTimestamp(optStringWithFallback("createdAt", "created_at")) ?: System.currentTimeMillis(),
            publishedAt = optLongWithFallback("publishedAt", "published_at") ?: parseTimestamp(optStringWithFallback("publishedAt", "published_at")),
            acceptedAt = optLongWithFallback("acceptedAt", "accepted_at") ?: parseTimestamp(optStringWithFallback("acceptedAt", "accepted_at")),
            completedAt = optLongWithFallback("completedAt", "completed_at") ?: parseTimestamp(optStringWithFallback("completedAt", "completed_at")),
            updatedAt = optLongWithFallback("updatedAt", "updated_at") ?: parseTimestamp(optStringWithFallback("updatedAt", "updated_at")) ?: System.currentTimeMillis(),
            deliveryProofs = deliveryProofs,
            batchItems = batchItems  // 添加商品清单
        )
    }

    /**
     * 转换为 API 请求格式（列表字段以 JSON 字符串传递）
     */
    internal fun taskToJsonForApi(task: DeliveryTask): JSONObject {
        // Builds the camelCase body that createTask sends. orderIds, batchIds and batchItems are
        // JSON strings, not arrays, and id, taskNumber and all timestamps are left out. Items
        // carry only id, productId, productName, quantity, unit, price and subTotal, so
        // specification, weight and imageUrl are not sent.
        return JSONObject().apply {
            put("shopId", task.shopId)
            put("orderIds", JSONArray(task.orderIds).toString())
            put("batchIds", JSONArray(task.batchIds).toString())
            task.driverId?.let { put("driverId", it) }
            task.driverName?.let { put("driverName", it) }
            task.driverPhone?.let { put("driverPhone", it) }
            task.customerName?.let { put("customerName", it) }
            task.customerPhone?.let { put("customerPhone", it) }
            task.customerAddress?.let { put("customerAddress", it) }
            task.scheduledDate?.let { put("scheduledDate", it) }
            task.scheduledTime?.let { put("scheduledTime", it) }
            put("priority", task.priority.name.lowercase())
            put("status", task.status.name.lowercase())
            put("notes", task.notes)
            
            // 转换 batchItems
            val batchItemsArray = JSONArray()
            task.batchItems.forEach { item ->
                val itemJson = JSONObject().apply {
                    put("id", item.id)
                    put("productId", item.productId)
                    put("productName", item.productName)
                    put("quantity", item.quantity)
                    put("unit", item.unit)
                    put("price", item.price)
                    put("subTotal", item.subTotal)
                }
                batchItemsArray.put(itemJson)
            }
            put("batchItems", batchItemsArray.toString())
        }
    }

    /**
     * 从 API 响应解析配送任务
     */
    private fun parseTaskFromApi(json: JSONObject): DeliveryTask {
        // Hands the object straight to parseTask with no extra handling.
        return parseTask(json)
    }

    private fun parseTimestamp(isoString: String?): Long? {
        // Returns null for null, blank or the text "null", and for any string Instant.parse
        // rejects, such as plain epoch digits; it never throws.
        return try {
            if (isoString.isNullOrBlank() || isoString == "null") null
            else java.time.Instant.parse(isoString).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    // ========== 配送凭证管理 ==========

    /**
     * 上传配送凭证（本地文件到云存储）
     *
     * 流程：1. 上传图片到存储 -> 2. 获取公开 URL -> 3. 保存到数据库
     *
     * @param context Android Context
     * @param proof 配送凭证
     * @return 创建结果
     */
    suspend fun uploadDeliveryProof(
        context: Context,
        proof: TaskDeliveryProof
    ): Result<TaskDeliveryProof> = withContext(Dispatchers.IO) {
        // Uploads the image first and only then posts the proof row, so when the upload throws no
        // row is created. The result is the server's first returned row parsed by
        // parseDeliveryProof. When the reply array is empty, the input proof is returned
        // unchanged, without the uploaded imageUrl. Neither tasksCache nor the task's proofs
        // column is updated.
        try {
            // 步骤 1: 上传图片到存储
            val imageUrl = uploadImageToStorage(context, proof.imageUri, proof.taskId)
            
            // 步骤 2: 创建凭证记录（使用公开 URL）
            val proofJson = JSONObject().apply {
                put("id", proof.id)
                put("task_id", proof.taskId)
                // type is sent by its exact enum name, the form parseDeliveryProof reads back with
                // valueOf.
                put("type", proof.type.name)
                put("image_uri", proof.imageUri)  // 保留本地URI用于兼容
                put("image_url", imageUrl)        // 保存公开URL
                put("description", proof.description)
                proof.uploadedBy?.let { put("uploaded_by", it) }
                proof.uploadedByName?.let { put("uploaded_by_name", it) }
                proof.location?.let { put("location", it) }
                // created_at is sent as ISO-8601 text, the form parseTimestamp accepts when the
                // row is read back.
                put("created_at", java.time.Instant.ofEpochMilli(proof.createdAt).toString())
            }.toString()

            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/$PROOFS_TABLE_NAME")
                .post(proofJson.toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                val result = if (jsonArray.length() > 0) {
                    parseDeliveryProof(jsonArray.getJSONObject(0))
                } else {
                    proof
                }
                Result.success(result)
            } else {
                Log.e(TAG, "保存凭证记录失败: $responseBody")
                Result.failure(Exception("保存失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "上传配送凭证异常", e)
            Result.failure(e)
        }
    }

    /**
     * 上传图片到存储（使用 HTTP API）
     *
     * @param context Android Context
     * @param imageUri 本地文件 URI
     * @param taskId 任务 ID
     * @return 公开访问 URL
     */
    private suspend fun uploadImageToStorage(context: Context, imageUri: String, taskId: String): String = withContext(Dispatchers.IO) {
        // Reads the file through the URI's path component, or through the whole string when the
        // URI has no path. It therefore needs a plain file on disk, and a path that names no
        // existing file fails the exists check. The object is stored as taskId_millis.jpg under
        // delivery-proofs and is always labelled image/jpeg.
        try {
            val uri = android.net.Uri.parse(imageUri)

            // 读取图片数据
            val imageFile = java.io.File(uri.path ?: imageUri)
            if (!imageFile.exists()) {
                throw Exception("无法打开图片文件")
            }
            
            // The whole file is loaded into memory before the upload.
            val imageBytes = imageFile.readBytes()

            // 生成文件名
            val fileName = "${taskId}_${System.currentTimeMillis()}.jpg"
            val filePath = "delivery-proofs/$fileName"

            // 构建上传请求
            val request = Request.Builder()
                .url("${ApiConfig.API_BASE_URL}/storage/object/$filePath")
                .header("Content-Type", "image/jpeg")
                .post(imageBytes.toRequestBody("image/jpeg".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            response.close()

            // The public URL is built from filePath, not taken from the response, which is closed
            // unread.
            if (response.isSuccessful) {
                // 返回公开 URL
                "${ApiConfig.API_BASE_URL}/storage/object/public/$filePath"
            } else {
                throw Exception("上传失败: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "上传图片到 Storage 失败", e)
            throw e  // 不降级返回本地 URI，让调用方处理错误
        }
    }

    /**
     * 获取任务的配送凭证列表
     *
     * @param taskId 任务 ID
     * @return 配送凭证列表
     */
    suspend fun getDeliveryProofs(taskId: String): Result<List<TaskDeliveryProof>> = withContext(Dispatchers.IO) {
        // Reads proof rows from the separate proofs table, oldest first by created_at. parseTask,
        // by contrast, reads the proofs text column of the task row. A single row without id or
        // task_id makes parseDeliveryProof throw, and the whole call fails.
        try {
            val url = "${ApiConfig.API_BASE_URL}/$PROOFS_TABLE_NAME?task_id=$taskId&order=created_at.asc"
            val request = Request.Builder()
                .url(url)
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                val result = mutableListOf<TaskDeliveryProof>()
                for (i in 0 until jsonArray.length()) {
                    result.add(parseDeliveryProof(jsonArray.getJSONObject(i)))
                }
                Result.success(result)
            } else {
                Result.failure(Exception("获取失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Maps one snake_case proofs-table row. Optional text fields that are blank or the text "null"
     * become null, and createdAt falls back to the current time when created_at is not valid ISO
     * text.
     */
    private fun parseDeliveryProof(json: JSONObject): TaskDeliveryProof {
        return TaskDeliveryProof(
            id = json.getString("id"),
            taskId = json.getString("task_id"),
            type = try {
                // valueOf needs the exact uppercase name, so a lowercase or unknown type falls
                // back to DELIVERY_PHOTO through the catch.
                DeliveryProofType.valueOf(json.optString("type", DeliveryProofType.DELIVERY_PHOTO.name))
            } catch (e: Exception) {
                DeliveryProofType.DELIVERY_PHOTO
            },
            imageUri = json.optString("image_uri", ""),
            imageUrl = json.optString("image_url")?.takeIf { it.isNotBlank() && it != "null" },
            description = json.optString("description", ""),
            uploadedBy = json.optString("uploaded_by")?.takeIf { it.isNotBlank() && it != "null" },
            uploadedByName = json.optString("uploaded_by_name")?.takeIf { it.isNotBlank() && it != "null" },
            location = json.optString("location")?.takeIf { it.isNotBlank() && it != "null" },
            createdAt = parseTimestamp(json.optString("created_at")) ?: System.currentTimeMillis()
        )
    }


    /**
     * 通过 shop_id 查询该店铺的可配送订单
     */
    suspend fun getOrdersFromCloud(orderIds: List<String>, batchIds: List<String> = emptyList()): List<TaskOrderItem> =
        ordersFromCloud(orderIds, batchIds)

    /**
     * Passes the shop id unchanged to ordersFromCloudByShopId.
     */
    suspend fun getOrdersFromCloudByShopId(shopId: String): List<TaskOrderItem> = ordersFromCloudByShopId(shopId)

    /**
     * 产品详细信息（规格、重量、图片）
     */
    data class ProductInfo(
        val specification: String = "",
        val weight: Double = 0.0,
        val imageUrl: String = ""
    )

    /**
     * 获取商品详细信息（规格、重量、图片）
     */
    suspend fun fetchProductsInfo(productIds: List<String>): Map<String, ProductInfo> {
        // Looks up several products in one GET, with the ids joined by commas, e.g. ["p1","p2"]
        // becomes ids=p1,p2, and returns a map keyed by product id. Every failure path gives an
        // empty map: HTTP error, exception or unparsable body. Callers therefore cannot tell an
        // error from unknown products.
        return withContext(Dispatchers.IO) {
            try {
                val url = "https://merchant-api.example/api/products?ids=${productIds.joinToString(",")}"

                Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo URL: $url")

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo 响应码: ${response.code}")
                Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo 响应体: ${responseBody?.take(500)}")

                if (response.isSuccessful && responseBody != null) {
                    val productsMap = mutableMapOf<String, ProductInfo>()
                    // The body may be a bare array or an object with a products array. An object
                    // without that key, or text that does not parse, gives an empty list.
                    val productsArray = try {
                        // 兼容两种响应格式：{"products": [...]} 或直接 [...]
                        if (responseBody.trim().startsWith("[")) {
                            JSONArray(responseBody)
                        } else {
                            val responseObject = JSONObject(responseBody)
                            responseObject.optJSONArray("products") ?: JSONArray()
                        }
                    } catch (e: Exception) {
                        Log.e("DeliveryTaskRepository", "解析商品列表异常: ${e.message}")
                        JSONArray()
                    }

                    for (i in 0 until productsArray.length()) {
                        // getJSONObject throws if an element is not an object. The outer catch
                        // then returns an empty map and drops any products already collected.
                        val product = productsArray.getJSONObject(i)
                        val id = product.optString("id", "")
                        // Rows with a blank id are skipped, and when ids repeat the last row wins.
                        if (id.isNotBlank()) {
                            // specification is read from specification, then spec, and weight
                            // defaults to 0.0.
                            val name = product.optString("specification", "")
                                .ifBlank { product.optString("spec", "") }
                            val weight = product.optDouble("weight", 0.0)

                            // 尝试多个可能的字段名
                            val rawImageUrl = product.optString("imageUrl", "")
                                .ifBlank { product.optString("image_url", "") }
                                .ifBlank { product.optString("image", "") }

                            // ★★★ 使用 ApiConfig 统一处理所有图片URL ★★★
                            val imageUrl = if (rawImageUrl.isNotBlank()) {
                                // Only a non-blank raw value goes through ApiConfig.getImageUrl; a
                                // product with none of imageUrl, image_url or image keeps "".
                                ApiConfig.getImageUrl(rawImageUrl)
                            } else {
                                ""
                            }

                            Log.d("DeliveryTaskRepository", "★★★ 解析产品成功: id=$id, rawImageUrl=$rawImageUrl, finalImageUrl=$imageUrl")

                            productsMap[id] = ProductInfo(
                                specification = name,
                                weight = weight,
                                imageUrl = imageUrl
                            )
                        }
                    }

                    Log.d("DeliveryTaskRepository", "★★★ fetchProductsInfo 最终解析数量: ${productsMap.size}")

                    productsMap
                } else {
                    Log.e("DeliveryTaskRepository", "获取商品详情失败: ${response.code}, body=$responseBody")
                    emptyMap()
                }
            } catch (e: Exception) {
                Log.e("DeliveryTaskRepository", "获取商品详情异常", e)
                emptyMap()
            }
        }
    }

    /**
     * 通过 batch_id 查找该批次下的所有订单
     * 只返回有效状态的订单
     */
    suspend fun getOrdersFromCloudByBatchIds(batchIds: List<String>): List<TaskOrderItem> = ordersFromCloudByBatchIds(batchIds)
}
