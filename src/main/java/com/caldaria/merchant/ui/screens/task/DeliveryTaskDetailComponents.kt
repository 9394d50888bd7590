/*
 * Draws the cards of a delivery task's detail screen: status and timestamps, customer and
 * schedule, driver, linked orders, products and notes, plus the action buttons. Every card uses
 * Vue3Card for the shared frame and most rows use Vue3Line, so a style change there affects all of
 * them. Cards take plain data and callbacks and leave navigation and actions to the caller. The
 * one exception is the orders card, which navigates to order detail itself when given a
 * NavController.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderProductItem
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.theme.Vue3Colors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The caller's modifier is applied before fillMaxWidth, so a clickable passed in covers the whole
 * card; the title sits above the content, with 6dp between every child.
 */
@Composable
private fun Vue3Card(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Vue3Colors.bgWhite)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Vue3Colors.textPrimary)
            content()
        }
    }
}

/**
 * The label sits at the left and the value is pushed to the far right by SpaceBetween.
 */
@Composable
private fun Vue3Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = Vue3Colors.textSecondary)
        Text(value, fontSize = 13.sp, color = Vue3Colors.textRegular)
    }
}

/**
 * Null becomes "-"; otherwise epoch milliseconds are formatted in the device's default time zone
 * and locale, with a new formatter on each call.
 */
private fun formatTime(millis: Long?): String =
    millis?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(it)) } ?: "-"

@Composable
internal fun Vue3StatusCard(task: DeliveryTask) {
    // The task number is the card title, and the status, drawn in its own color, is the first line
    // beneath it.
    Vue3Card(task.taskNumber) {
        Text(task.status.displayName, color = Color(task.status.color), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Shows the priority's enum constant name, not a display name.
        Vue3Line("优先级", task.priority.name)
        Vue3Line("创建时间", formatTime(task.createdAt))
        Vue3Line("发布时间", formatTime(task.publishedAt))
        Vue3Line("接单时间", formatTime(task.acceptedAt))
        Vue3Line("完成时间", formatTime(task.completedAt))
    }
}

@Composable
internal fun Vue3InfoCard(task: DeliveryTask) {
    Vue3Card("基本信息") {
        Vue3Line("客户", task.customerName ?: "-")
        Vue3Line("电话", task.customerPhone ?: "-")
        Vue3Line("地址", task.customerAddress ?: "-")
        // Date and time are joined by a space and a null part is dropped, so a date with no time
        // shows the date alone; both null or blank gives "-".
        Vue3Line("计划时间", listOfNotNull(task.scheduledDate, task.scheduledTime).joinToString(" ").ifBlank { "-" })
    }
}

@Composable
internal fun Vue3DriverCard(task: DeliveryTask, onClick: () -> Unit) {
    // The whole card is the tap target, whether or not a driver is assigned.
    Vue3Card("配送员", Modifier.clickable(onClick = onClick)) {
        // A null driver shows the assign prompt; the phone line appears only when there is a
        // phone.
        Text(task.driverName ?: "未指派（点击指派）", color = Vue3Colors.textRegular)
        task.driverPhone?.let { Text(it, fontSize = 13.sp, color = Vue3Colors.textSecondary) }
    }
}

@Composable
internal fun Vue3OrdersCard(task: DeliveryTask, navController: NavController?) {
    // The title counts the order ids the task links.
    Vue3Card("关联订单 (${task.orderIds.size})") {
        // Each id is its own link to the order_detail route; with a null NavController the taps do
        // nothing.
        task.orderIds.forEach { orderId ->
            Text(
                orderId,
                color = Vue3Colors.primary,
                fontSize = 13.sp,
                modifier = Modifier.clickable { navController?.navigate("order_detail/$orderId") }
            )
        }
    }
}

@Composable
internal fun Vue3ProductsCard(relatedOrders: List<Order>, orderIds: List<String>, batchItems: List<OrderProductItem>) {
    // Batch items are what the task carries; without them, the related orders' items are shown.
    val rows: List<Pair<String, String>> = if (batchItems.isNotEmpty()) {
        // Batch quantities print exactly as stored, followed by the unit.
        batchItems.map { it.productName to "${it.quantity} ${it.unit}" }
    } else {
        // Uses only related orders whose id the task lists, in relatedOrders order. Whole
        // quantities drop the decimal, so 2.0 prints as "2" and 2.5 as "2.5".
        relatedOrders.filter { it.id in orderIds }.flatMap { order ->
            order.items.map { it.productName to "${if (it.quantity % 1.0 == 0.0) it.quantity.toLong() else it.quantity} ${it.unit}" }
        }
    }
    // With no rows, the card shows only its title.
    Vue3Card("配送商品") {
        rows.forEach { (name, quantity) -> Vue3Line(name, quantity) }
    }
}

@Composable
internal fun Vue3NotesCard(notes: String) {
    Vue3Card("内部备注") {
        Text(notes, color = Vue3Colors.textRegular, fontSize = 13.sp)
    }
}

@Composable
internal fun Vue3ActionButtons(
    task: DeliveryTask,
    isDelivery: Boolean,
    onAcceptAndStart: () -> Unit,
    onComplete: () -> Unit,
    onDelete: () -> Unit
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Accept appears only for a published task.
        if (task.status == TaskStatus.PUBLISHED) {
            Button(
                onClick = onAcceptAndStart,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Vue3Colors.primary)
            ) { Text("接单") }
        }
        // Status update is offered for every status except completed and cancelled, so a published
        // task shows both buttons.
        if (task.status != TaskStatus.COMPLETED && task.status != TaskStatus.CANCELLED) {
            OutlinedButton(onClick = onComplete, modifier = Modifier.fillMaxWidth()) { Text("更新状态") }
        }
        // Delete is hidden in delivery mode, whatever the status.
        if (!isDelivery) {
            OutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                Text("删除任务", color = Vue3Colors.danger)
            }
        }
    }
}
