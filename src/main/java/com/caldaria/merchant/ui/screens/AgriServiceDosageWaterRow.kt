/*
 * Lays out two free-text inputs side by side and writes each edit straight into the caller's state
 * holders without filtering, so units such as "ml/亩" are kept as typed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 一行两个字段：计划剂量、兑水量。
 */
@Composable
internal fun DosageWaterRow(dosage: MutableState<String>, waterVolume: MutableState<String>) {
    // Both fields take weight 1f, so each gets half of the width left after the 8dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        CompactField(
            value = dosage.value, onChange = { dosage.value = it }, label = "计划剂量",
            placeholder = "例如：30ml/亩", modifier = Modifier.weight(1f)
        )
        CompactField(
            value = waterVolume.value, onChange = { waterVolume.value = it }, label = "兑水量",
            placeholder = "例如：30L/亩", modifier = Modifier.weight(1f)
        )
    }
}
