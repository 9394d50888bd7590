package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 차량 편집 다이얼로그 번호판 입력: 대문자로 저장 */
internal class PlateUppercaseHandler(
    private val plate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Uppercases each change, so "ab12" is stored as "AB12".
     */
    override fun invoke(value: String) { plate.value = value.uppercase() }
}
