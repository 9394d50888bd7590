/*
 * No-argument callback that resets the shared proof-preview state: it empties the proof list,
 * rewinds the index to 0 and clears the task id.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.TaskDeliveryProof

private class ClearProofPreviewAction(
    private val previewProofList: MutableState<List<TaskDeliveryProof>>,
    private val previewProofIndex: MutableIntState,
    private val previewTaskId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        previewProofList.value = emptyList()
        previewProofIndex.intValue = 0
        previewTaskId.value = null
    }
}
