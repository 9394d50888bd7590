/*
 * Removes one delivery proof from a task in the view model's UI state, then writes the changed
 * task to the repository cache; this function makes no other store call.
 */
package com.caldaria.merchant.ui.screens.task

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 删除凭证
 */
fun DeliveryTaskViewModel.deleteDeliveryProof(taskId: String, proofId: String) {
    viewModelScope.launch {
        Log.d("DeliveryTaskViewModel", "删除凭证: taskId=$taskId, proofId=$proofId")

        // Filtering by id drops every proof with that id; if no proof matches, or no task has
        // taskId, the proofs stay unchanged.
        _uiState.update { state ->
            state.copy(
                tasks = state.tasks.map { task ->
                    if (task.id == taskId) {
                        task.copy(
                            deliveryProofs = task.deliveryProofs.filter { it.id != proofId }
                        )
                    } else task
                }
            )
        }

        // 更新本地缓存
        val updatedTask = _uiState.value.tasks.find { it.id == taskId }
        updatedTask?.let { taskRepository.updateTaskCache(it) }

        Log.i("DeliveryTaskViewModel", "凭证已删除: proofId=$proofId")
    }
}
