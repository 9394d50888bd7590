/*
 * Adds a photo proof to a task in three stages: resolve the operator name, append the proof to the
 * UI state before uploading, then upload through the repository. On success the returned proof
 * replaces the local one by id, the task is cached, and the proofs are pushed to the cloud task
 * record and to related batches. On failure the added proof stays in state, is cached and synced
 * to batches anyway, and an error is shown.
 */
package com.caldaria.merchant.ui.screens.task

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryProofType
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 上传配送凭证
 */
fun DeliveryTaskViewModel.addDeliveryProof(taskId: String, imageUri: String) {
    viewModelScope.launch {
        Log.d("DeliveryTaskViewModel", "开始上传凭证: taskId=$taskId, imageUri=$imageUri")

        // 0. 获取当前配送员信息
        val currentUserId = authRepository.getCurrentUserId()
        // A missing user id is passed as an empty string, and a failed lookup gives a null member
        // through getOrNull, so the name falls back to the default and the upload still goes
        // ahead.
        val memberResult = memberRepository.getMemberByUserId(currentUserId ?: "")
        val member = memberResult.getOrNull() // 允许为null，不影响凭证上传
        val operatorName = member?.realName ?: "配送员"  // 如果获取失败，使用默认名称

        // 1. 创建凭证对象
        val proof = TaskDeliveryProof(
            taskId = taskId,
            type = DeliveryProofType.DELIVERY_PHOTO,
            imageUri = imageUri,
            operatorId = currentUserId,
            operatorName = operatorName  // 填充配送员姓名
        )

        // 2. 更新本地状态（显示上传中，状态变更为 IN_PROGRESS）
        _uiState.update { state ->
            state.copy(
                tasks = state.tasks.map { task ->
                    if (task.id == taskId) {
                        // Appending keeps earlier proofs, so a task with 2 proofs now has 3, as
                        // the log below reports.
                        val updatedProofs = task.deliveryProofs + proof
                        Log.d("DeliveryTaskViewModel", "更新任务凭证: 原有${task.deliveryProofs.size}个, 新增后${updatedProofs.size}个")
                        // Only an ACCEPTED task moves to IN_PROGRESS; any other status is kept as
                        // it is.
                        task.copy(
                            status = if (task.status == TaskStatus.ACCEPTED) TaskStatus.IN_PROGRESS else task.status,
                            deliveryProofs = updatedProofs,
                            updatedAt = System.currentTimeMillis()
                        )
                    } else task
                },
                message = "正在上传凭证..."
            )
        }

        // 3. 上传图片到云端
        val result = taskRepository.uploadDeliveryProof(context, proof)

        result.onSuccess { uploadedProof ->
            Log.i("DeliveryTaskViewModel", "凭证上传云端成功: ${uploadedProof.id}, imageUrl=${uploadedProof.imageUrl}")

            // 更新本地凭证为云端返回的数据（包含完整URL）
            _uiState.update { state ->
                state.copy(
                    tasks = state.tasks.map { task ->
                        if (task.id == taskId) {
                            // Replacement matches on id, so it takes effect only if the uploaded
                            // proof keeps the local proof's id; otherwise the local entry stays.
                            task.copy(
                                deliveryProofs = task.deliveryProofs.map { p ->
                                    if (p.id == uploadedProof.id) uploadedProof else p
                                }
                            )
                        } else task
                    },
                    message = "凭证上传成功"
                )
            }

            // 更新本地缓存
            val currentTasks = _uiState.value.tasks
            val updatedTask = currentTasks.find { it.id == taskId }
            if (updatedTask != null) {
                // 关键：从_uiState.value获取tasks来构建完整的凭证列表
                val proofsForCache = updatedTask.deliveryProofs.map { p ->
                    if (p.id == uploadedProof.id) uploadedProof else p
                }
                // The cached copy applies the ACCEPTED to IN_PROGRESS rule again and gets a new
                // timestamp, so it can differ from the task held in state.
                val finalTask = updatedTask.copy(
                    status = if (updatedTask.status == TaskStatus.ACCEPTED) TaskStatus.IN_PROGRESS else updatedTask.status,
                    deliveryProofs = proofsForCache,
                    updatedAt = System.currentTimeMillis()
                )
                taskRepository.updateTaskCache(finalTask)
                Log.i("DeliveryTaskViewModel", "★★★ 凭证已保存到本地: taskId=$taskId, 凭证数=${proofsForCache.size}")

                // 同步凭证到云端任务表
                viewModelScope.launch {
                    val syncResult = taskRepository.updateTaskProofs(taskId, proofsForCache)
                    syncResult.onSuccess {
                        Log.i("DeliveryTaskViewModel", "★★★ 凭证已同步到云端任务表: taskId=$taskId, 凭证数=${proofsForCache.size}")
                    }.onFailure { e ->
                        Log.e("DeliveryTaskViewModel", "★★★ 凭证同步到云端失败: ${e.message}")
                    }
                }

                // 同步凭证到任务关联的批次
                syncProofsToBatchesRealtime(finalTask)
            }
        }.onFailure { e ->
            Log.e("DeliveryTaskViewModel", "凭证上传云端失败: ${e.message}", e)

            // 上传失败时也要保存到本地缓存，避免数据丢失
            val tasksAfterUpdate = _uiState.value.tasks
            val updatedTaskAfterUpdate = tasksAfterUpdate.find { it.id == taskId }
            // The proof added before the upload is not removed, so the cache and batches still
            // receive it even though its upload failed.
            if (updatedTaskAfterUpdate != null) {
                taskRepository.updateTaskCache(updatedTaskAfterUpdate)
                Log.w("DeliveryTaskViewModel", "★★★ 云端上传失败，凭证已保存到本地: taskId=$taskId, 凭证数=${updatedTaskAfterUpdate.deliveryProofs.size}")

                // 同时尝试同步到批次
                syncProofsToBatchesRealtime(updatedTaskAfterUpdate)
            }

            // The progress message is cleared and replaced by a localized error that includes the
            // exception message.
            _uiState.update { state ->
                state.copy(
                    error = appString(R.string.auto_l10n_906372ed1e01, e.message),
                    message = null
                )
            }
        }
    }
}
