/*
 * Text-change callback that copies each typed value, unchanged, into the shared remark state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 차량 편집 다이얼로그 비고 입력 */
internal class RemarkChangeHandler(
    private val remark: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { remark.value = value }
}
