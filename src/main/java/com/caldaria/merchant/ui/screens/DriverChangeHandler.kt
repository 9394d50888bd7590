/*
 * Text-change callback that copies each typed value, unchanged, into the shared driver state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 차량 편집 다이얼로그 기사 입력 */
internal class DriverChangeHandler(
    private val driver: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { driver.value = value }
}
