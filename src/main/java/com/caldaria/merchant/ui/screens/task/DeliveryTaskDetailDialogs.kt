/*
 * Shows two modal dialogs for a delivery task's detail screen: one offers the statuses a task can
 * move to next, and the other lists shop members so a driver can be assigned. Both place a rounded
 * white Surface inside a Dialog and put a close button at the top that calls onDismiss. Neither
 * dialog hides itself after onSelect, so the caller decides whether to close it. Status rows take
 * their icons from the private secondSetIconRes mapping at the end of the file.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.theme.Vue3Colors

@Composable
internal fun Vue3StatusUpdateDialog(
    currentStatus: TaskStatus,
    onDismiss: () -> Unit,
    onSelect: (TaskStatus) -> Unit
) {
    // Statuses the task may move to from its current status
    val availableStatuses = when (currentStatus) {
        // Each active status offers one forward step plus cancellation. For example, ACCEPTED
        // offers IN_PROGRESS and CANCELLED. Any other status, such as COMPLETED, CANCELLED or
        // DRAFT, falls to the empty list, so the dialog shows only its close button.
        TaskStatus.PUBLISHED -> listOf(TaskStatus.ACCEPTED, TaskStatus.CANCELLED)
        TaskStatus.ACCEPTED -> listOf(TaskStatus.IN_PROGRESS, TaskStatus.CANCELLED)
        TaskStatus.IN_PROGRESS -> listOf(TaskStatus.COMPLETED, TaskStatus.CANCELLED)
        else -> emptyList()
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Vue3Colors.bgWhite
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                IconButton(onClick = onDismiss) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
                // Each row is clickable across its full width and passes its status to onSelect.
                // The dialog stays open after a click, so a second tap calls onSelect again.
                availableStatuses.forEach { status ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(status) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(status.secondSetIconRes()),
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Shows the raw enum constant name, so IN_PROGRESS appears exactly as
                        // written rather than as translated text.
                        Text(text = status.name)
                    }
                }
            }
        }
    }
}

@Composable
internal fun Vue3AssignDriverDialog(
    drivers: List<ShopMember>,
    currentDriverId: String?,
    onDismiss: () -> Unit,
    onSelect: (ShopMember) -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // fillMaxHeight(0.6f) limits the dialog to 60% of the available height. A long driver list
        // then scrolls inside the LazyColumn instead of growing the dialog.
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.6f),
            shape = RoundedCornerShape(8.dp),
            color = Vue3Colors.bgWhite
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                IconButton(onClick = onDismiss) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
                LazyColumn {
                    items(drivers) { driver ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(driver) }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the driver whose id equals currentDriverId is shown as
                            // selected. The row and the radio button both call onSelect with the
                            // same driver, so tapping either one has the same effect.
                            RadioButton(
                                selected = driver.id == currentDriverId,
                                onClick = { onSelect(driver) }
                            )
                            Text(text = driver.realName)
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is a when expression over the enum with no else branch. Adding a new TaskStatus constant
 * will therefore stop compiling until it is given an icon here.
 */
private fun TaskStatus.secondSetIconRes(): Int = when (this) {
    TaskStatus.PUBLISHED -> R.drawable.heji_task_time
    TaskStatus.ACCEPTED -> R.drawable.heji_role_delivery
    TaskStatus.IN_PROGRESS -> R.drawable.heji_task_route
    TaskStatus.COMPLETED -> R.drawable.heji_task_submit
    TaskStatus.CANCELLED -> R.drawable.heji_utility_delete
    TaskStatus.DRAFT -> R.drawable.heji_task_notes
}
