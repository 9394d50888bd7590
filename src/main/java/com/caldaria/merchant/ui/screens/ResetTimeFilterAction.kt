/*
 * Copies the temporary start and end dates into the custom range, sets the filter mode to 4 and
 * closes the dialog, in that order on each call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 应用临时选择的起止日期作为自定义时间段，切换到自定义模式并关闭弹窗。 */
class ResetTimeFilterAction(
    private val tempStartDateDelegate: MutableState<Long?>,
    private val customStartDateDelegate: MutableState<Long?>,
    private val tempEndDateDelegate: MutableState<Long?>,
    private val customEndDateDelegate: MutableState<Long?>,
    private val timeFilterModeDelegate: MutableState<Int>,
    private val showTimeFilterDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Null temporary dates are copied as null, and the mode still becomes 4.
        customStartDateDelegate.value = tempStartDateDelegate.value
        customEndDateDelegate.value = tempEndDateDelegate.value
        timeFilterModeDelegate.value = 4
        showTimeFilterDialogDelegate.value = false
    }
}
