/*
 * Click handler that sends the edited remarks to a callback, raising a shared saving flag around
 * that call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 保存备注的点击动作：标记为保存中，提交当前编辑的备注，然后清除保存中标记。
 */
internal class RemarksSaveAction(
    private val onRemarksChange: (String) -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val editableRemarks: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Everything runs synchronously, so the flag is true only while onRemarksChange runs.
        isSaving.value = true
        onRemarksChange(editableRemarks.value)
        isSaving.value = false
    }
}
