/*
 * Text-change callback that copies each typed value, unchanged, into the shared phone state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 차량 편집 다이얼로그 전화번호 입력 */
internal class PhoneChangeHandler(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { phone.value = value }
}
