/*
 * Pairs an application-method dropdown with a digits-only safety-interval field, and both write
 * back into state the caller owns. The list of methods is reloaded only when
 * applicationMethodVersion changes, and the add-custom action just sets
 * showCustomApplicationMethod to true.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 一行两个字段：施药方式（下拉）、安全间隔（仅数字，单位天）。
 */
@Composable
internal fun ApplicationAndSafetyRow(
    applicationMethod: MutableState<String>,
    safetyInterval: MutableState<String>,
    showCustomApplicationMethod: MutableState<Boolean>,
    applicationMethodVersion: MutableIntState,
    context: Context
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // 版本号变化时重新加载施药方式列表
        val appMethods = remember(applicationMethodVersion.intValue) { loadApplicationMethods(context) }
        // Weights of 1.2f against 1f give the dropdown 1.2/2.2 of the width left after the gap,
        // about 55%.
        ApplicationMethodDropdown(
            selectedValue = applicationMethod.value,
            options = appMethods,
            onSelected = { applicationMethod.value = it },
            onAddCustom = { showCustomApplicationMethod.value = true },
            modifier = Modifier.weight(1.2f)
        )
        // Every non-digit character is dropped, so "7天" is stored as "7" and "-3" as "3".
        CompactField(
            value = safetyInterval.value,
            onChange = { safetyInterval.value = it.filter { c -> c.isDigit() } },
            label = "安全间隔", placeholder = "天", modifier = Modifier.weight(1f)
        )
    }
}
