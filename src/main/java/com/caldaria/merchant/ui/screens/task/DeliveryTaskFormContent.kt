/*
 * Renders the delivery task form as a column of labelled items for orders or batches, driver, date
 * and time, priority, and notes. Every input is a MutableState owned by the caller, and edits here
 * write straight into that state. CreateTaskClick reads those same objects when the task is
 * submitted. The selector flags and the date and time dialogs are created outside and only passed
 * on here. Priority is the one input handled inline, using a local expanded flag to open and close
 * its dropdown.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.Vue3Colors
import com.caldaria.merchant.utils.appString

/**
 * 配送任务表单内容
 */
@Composable
internal fun DeliveryTaskFormContent(
    isFromBatch: Boolean,
    selectedOrderIds: MutableState<Set<String>>,
    showOrderSelector: MutableState<Boolean>,
    selectedDriver: MutableState<com.caldaria.merchant.data.model.ShopMember?>,
    showDriverSelector: MutableState<Boolean>,
    scheduledDate: MutableState<String>,
    datePicker: android.app.DatePickerDialog,
    scheduledTime: MutableState<String>,
    timePicker: android.app.TimePickerDialog,
    priority: MutableState<com.caldaria.merchant.data.model.TaskPriority>,
    notes: MutableState<String>
) {
    // Items are spaced 20.dp apart, and this Column applies no scroll modifier of its own.
    Column(
        modifier = Modifier
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // 批次提示
        if (isFromBatch) {
            // Shown only in the batch flow, as a green tint at 0.1 alpha behind text in the theme
            // success colour.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF10B981).copy(alpha = 0.1f)
            ) {
                Text(
                    text = appString(R.string.auto_l10n_096739a22296),
                    fontSize = 14.sp,
                    color = Vue3Colors.success,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }

        // 1. 选择订单/批次
        Vue3FormItem(
            label = appString(R.string.customer_related_orders),
            labelIcon = if (isFromBatch) R.drawable.heji_task_batches else R.drawable.heji_task_orders,
            required = !isFromBatch
        ) {
            // Gets the same selectedOrderIds object that CreateTaskClick checks. In the batch
            // flow, isFromBatch also swaps the label icon and drops the required marker.
            OrderSelectionContent(isFromBatch, selectedOrderIds, showOrderSelector)
        }

        // 2. 选择配送员
        Vue3FormItem(
            label = appString(R.string.auto_l10n_272a7b236477),
            labelIcon = R.drawable.heji_role_delivery
        ) {
            // selectedDriver stays null until a driver is picked, and in that case CreateTaskClick
            // sends null id, name and phone.
            DriverSelectionContent(selectedDriver, showDriverSelector)
        }

        // 3. 选择日期时间
        Vue3FormItem(
            label = appString(R.string.auto_l10n_bac6d0c7e506),
            labelIcon = R.drawable.heji_task_date
        ) {
            // Date and time are held as plain strings, and createTask receives them unchanged.
            DateTimeSelectionContent(scheduledDate, datePicker, scheduledTime, timePicker)
        }

        // 4. 选择优先级
        Vue3FormItem(
            label = appString(R.string.auto_l10n_7cabe771ebff),
            labelIcon = R.drawable.heji_task_priority
        ) {
            // 优先级选择器
            var expanded by remember { mutableStateOf(false) }

            // The Box gives the DropdownMenu below an anchor at the text field's position.
            Box {
                // The field is read-only and onValueChange ignores input, so priority only changes
                // through the menu. A tap on the field sets expanded to true.
                OutlinedTextField(
                    value = when (priority.value) {
                        // This when is used as an expression, so it must cover every TaskPriority
                        // constant. Adding a constant breaks compilation here and in the menu
                        // mapping below.
                        com.caldaria.merchant.data.model.TaskPriority.URGENT -> appString(R.string.auto_l10n_cee4a9c10cac)
                        com.caldaria.merchant.data.model.TaskPriority.HIGH -> appString(R.string.auto_l10n_3d321506e07f)
                        com.caldaria.merchant.data.model.TaskPriority.NORMAL -> appString(R.string.priority_normal)
                        com.caldaria.merchant.data.model.TaskPriority.LOW -> appString(R.string.priority_low)
                    }, onValueChange = {}, readOnly = true, modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = true }, trailingIcon = {
                        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                    }, shape = RoundedCornerShape(4.dp), colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Vue3Colors.primary, unfocusedBorderColor = Vue3Colors.borderBase
                    )
                )

                // Dismissing the menu, for example by tapping outside, only resets expanded and
                // leaves priority as it was.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // values() returns the constants in declaration order, so the menu order
                    // follows the enum. Each click writes priority and closes the menu.
                    com.caldaria.merchant.data.model.TaskPriority.values().forEach { p ->
                        DropdownMenuItem(text = {
                            Text(
                                when (p) {
                                    // This repeats the label mapping used for the field above, so
                                    // any wording change must be made in both places.
                                    com.caldaria.merchant.data.model.TaskPriority.URGENT -> appString(R.string.auto_l10n_cee4a9c10cac)
                                    com.caldaria.merchant.data.model.TaskPriority.HIGH -> appString(R.string.auto_l10n_3d321506e07f)
                                    com.caldaria.merchant.data.model.TaskPriority.NORMAL -> appString(R.string.priority_normal)
                                    com.caldaria.merchant.data.model.TaskPriority.LOW -> appString(R.string.priority_low)
                                }
                            )
                        }, onClick = {
                            priority.value = p
                            expanded = false
                        })
                    }
                }
            }
        }

        // 5. 备注
        Vue3FormItem(
            label = appString(R.string.order_notes),
            labelIcon = R.drawable.heji_task_notes
        ) {
            // Notes bind directly to state and are passed to createTask unchanged. minLines = 3
            // keeps the field at least three lines tall even when it is empty.
            OutlinedTextField(
                value = notes.value,
                onValueChange = { notes.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(appString(R.string.auto_l10n_de71ba70ec46)) },
                minLines = 3,
                shape = RoundedCornerShape(4.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = Vue3Colors.primary,
                    focusedBorderColor = Vue3Colors.primary, unfocusedBorderColor = Vue3Colors.borderBase
                )
            )
        }
    }

}
