/*
 * Fetches a shop's delivery tasks on the IO dispatcher, parses each array element with parseTask,
 * and merges each task's delivery proofs from three sources: the parsed JSON, the repository's
 * tasksCache, and one batch call to fetchProofsForTasks. The merged tasks then replace this shop's
 * entries in the shared tasksCache, entries for this shop that the server no longer returns are
 * dropped, and saveTasksToLocal persists the cache before the list is returned as a Result.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.DeliveryTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * 获取商户的配送任务列表
 */
internal suspend fun DeliveryTaskRepository.fetchTasksByShopId(shopId: String): Result<List<DeliveryTask>> {
    // The blocking OkHttp execute runs off the caller's thread, and any exception thrown inside,
    // including a JSON parse error, comes back as Result.failure instead of propagating.
    return withContext(Dispatchers.IO) {
        try {
            Log.d("DeliveryTaskRepository", "获取配送任务列表: shopId=$shopId")

            val request = Request.Builder()
                .url("https://merchant-api.example/api/tasks?shopId=$shopId")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // A non-2xx status and a missing body both take the failure branch, which logs the raw
            // body, possibly null.
            if (response.isSuccessful && responseBody != null) {
                val jsonArray = JSONArray(responseBody)
                val tasks = mutableListOf<DeliveryTask>()

                // 收集所有任务ID，批量获取凭证
                val taskIds = mutableListOf<String>()
                // This first pass only collects ids so all proofs come from a single call;
                // getString throws if any element lacks "id", which fails the whole fetch.
                for (i in 0 until jsonArray.length()) {
                    taskIds.add(jsonArray.getJSONObject(i).getString("id"))
                }

                // 一次性批量获取所有任务的凭证
                val allProofs = if (taskIds.isNotEmpty()) {
                    // Only called when there is at least one id, so an empty array makes no proof
                    // request.
                    fetchProofsForTasks(taskIds)
                } else {
                    emptyMap()
                }

                for (i in 0 until jsonArray.length()) {
                    val json = jsonArray.getJSONObject(i)
                    val taskId = json.getString("id")
                    val task = parseTask(json)

                    // 合并凭证：保留本地缓存的凭证，同时补充批量获取的凭证
                    // 优先级：任务自带凭证 > 缓存凭证 > 批量获取的凭证
                    val cachedTask = tasksCache[taskId]
                    val cachedProofs = cachedTask?.deliveryProofs ?: emptyList()
                    val backendProofs = allProofs[taskId] ?: emptyList()
                    val taskParsedProofs = task.deliveryProofs

                    // 合并所有凭证，去重（以凭证 id 为唯一标识）
                    val allMergedProofs = (taskParsedProofs + cachedProofs + backendProofs)
                    val seenIds = mutableSetOf<String>()
                    // Set.add returns false for an id already seen, so only the first proof per id
                    // is kept and the concatenation order sets the priority: with parsed p1,
                    // cached p1 and p2, and batch p2 and p3, the result is p1 from parsing, p2
                    // from the cache and p3 from the batch.
                    val uniqueProofs = allMergedProofs.filter { seenIds.add(it.id) }

                    val mergedTask = task.copy(deliveryProofs = uniqueProofs)

                    // 本地缓存有凭证而解析出的任务没有时记录日志
                    if (cachedProofs.isNotEmpty() && taskParsedProofs.isEmpty()) {
                        Log.d("DeliveryTaskRepository", "★★★ 任务 $taskId 保留了 ${cachedProofs.size} 个本地凭证")
                    }

                    tasks.add(mergedTask)
                }

                // 清理缓存中本商户已不存在的任务
                val fetchedTaskIds = tasks.map { it.id }.toSet()
                // Only entries whose shopId matches are candidates, so other shops' tasks in the
                // shared cache survive: with cached A and B for this shop and C for another, a
                // fetch returning only A removes B and keeps C.
                tasksCache.entries.removeIf { (id, cachedTask) ->
                    cachedTask.shopId == shopId && id !in fetchedTaskIds
                }

                // 合并更新缓存
                tasks.forEach { tasksCache[it.id] = it }

                // 持久化到本地存储
                saveTasksToLocal()

                val totalProofs = tasks.sumOf { it.deliveryProofs.size }
                Log.i("DeliveryTaskRepository", "获取到 ${tasks.size} 个任务，共 $totalProofs 个凭证")

                Result.success(tasks)
            } else {
                Log.e("DeliveryTaskRepository", "获取任务失败: $responseBody")
                Result.failure(Exception("获取任务列表失败"))
            }
        } catch (e: Exception) {
            Log.e("DeliveryTaskRepository", "获取任务异常", e)
            Result.failure(e)
        }
    }
}
