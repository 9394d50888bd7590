/*
 * Save callback that reads all five field states when it is invoked and hands them to onSave, with
 * the plate first.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 차량 편집 다이얼로그 저장 동작: 공백뿐인 선택 항목은 null로 전달 */
internal class EditDialogSaveAction(
    private val onSave: (String, String?, String?, String?, String?) -> Unit,
    private val plate: MutableState<String>,
    private val name: MutableState<String>,
    private val driver: MutableState<String>,
    private val phone: MutableState<String>,
    private val remark: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Name, driver, phone and remark become null when empty or whitespace-only, so "  " gives
        // null, but the plate is passed as typed even if blank.
        onSave(
            plate.value,
            name.value.ifBlank { null },
            driver.value.ifBlank { null },
            phone.value.ifBlank { null },
            remark.value.ifBlank { null },
        )
    }
}
