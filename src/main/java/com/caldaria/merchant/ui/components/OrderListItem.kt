/*
 * Draws one order as a card in a list: order number and status chip, customer, address, optional
 * order and batch remarks, payment amounts and a row of action buttons. Card taps, long presses
 * and the receipt, edit and delete buttons run the caller's callbacks, so the parent owns the
 * order data and the selection and highlight flags and recomposes the item when they change. The
 * only local state is a flag that opens a profit dialog. That dialog derives profit, cost and
 * margin from the order each time it opens.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.calculateProfit
import com.caldaria.merchant.ui.screens.formatCurrency
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The parent supplies the order and flags and handles every action through the lambdas; the empty
 * defaults let a caller pass only the handlers it needs, and an omitted one makes that tap do
 * nothing.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OrderListItem(
    order: Order,
    isSelected: Boolean = false,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    onEditClick: () -> Unit = {},
    onDeleteClick: () -> Unit = {},
    onReceiptClick: () -> Unit = {},
    isMultiSelectMode: Boolean = false,
    isHighlighted: Boolean = false
) {
    // The theme colors give the card's normal background, the selected border and the customer
    // name color; the other colors in this item are fixed constants.
    val colors = AppTheme.colors
    
    // 过滤订单备注，只包含有内容的
    val orderRemarks = order.remarks?.takeIf { it.isNotBlank() }
    
    // These println calls run on every composition of the item, so each recomposition writes one
    // line for the order remarks, one for the batch count and one for each batch to standard
    // output.
    println("OrderListItem: 订单备注: '${order.remarks}'") // 调试日志
    println("OrderListItem: 订单#${order.orderNumber}有${order.deliveryBatches.size}个批次") // 添加调试日志
    order.deliveryBatches.forEachIndexed { index, batch ->
        println("OrderListItem: 批次[$index] ID=${batch.id}, 备注='${batch.remarks}', 备注是否为空=${batch.remarks.isNullOrBlank()}")
    }
    
    // 检查是否有批次备注
    val hasBatchRemark = order.deliveryBatches.any { !it.remarks.isNullOrBlank() }.also { hasRemark ->
        println("OrderListItem: 订单#${order.orderNumber}, 是否有订单备注: ${orderRemarks != null}, 是否有批次备注: $hasRemark")
        
        // 如果有批次备注，输出批次备注内容
        run {
            // hasRemark comes from any(), which is true once a batch has remarks that are not
            // null, empty or whitespace only; an empty batch list gives false, which also hides
            // the batch remark row further down.
            if (hasRemark) {
                order.deliveryBatches.forEach { batch -> 
                    if (!batch.remarks.isNullOrBlank()) {
                        println("OrderListItem: 批次#${batch.batchNumber} 备注内容: '${batch.remarks}'")
                    }
                }
            }
        }
    }
    
    // 状态用于控制利润详情弹窗
    val showProfitDialog = remember { mutableStateOf(false) }
    
    // The card's background and border come from the two flags; the two when blocks check them in
    // opposite order.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Highlight wins over selection for the background, while the border below checks
                // selection first; with both flags true the card gets the highlight background and
                // the 2.dp selection border.
                isHighlighted -> Color(0xFFE3F2FD) // 高亮时使用浅蓝色背景
                isSelected -> Color(0xFFE8F5E9)
                else -> colors.cardBackground
            }
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp
        ),
        border = when {
            // The selection border reuses the theme primary color at half opacity; with neither
            // flag set the border is null and the card has none.
            isSelected -> BorderStroke(2.dp, colors.primary.copy(alpha = 0.5f))
            isHighlighted -> BorderStroke(1.5.dp, Color(0xFF42A5F5).copy(alpha = 0.4f)) // 高亮时添加蓝色边框
            else -> null
        }
    ) {
        // clip comes before combinedClickable so the press ripple stays inside the rounded
        // corners, and padding comes after it so the 12.dp margin is also part of the touch area;
        // taps on the IconButtons below are handled by those buttons.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .combinedClickable(
                    onClick = { onClick() },
                    onLongClick = { onLongClick() }
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // 第一行：订单号 + 状态
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 订单号
                Text(
                    text = "#${order.orderNumber}",
                    color = Color(0xFF1976D2),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                
                // 状态标签
                val backgroundColor = when (order.status) {
                    // These three when expressions over order.status have no else branch, so each
                    // must cover every status; adding a status means adding a branch to
                    // backgroundColor, textColor and statusText, or the code will not compile.
                    OrderStatus.PENDING -> Color(0xFFFFF3E0)
                    OrderStatus.PROCESSING -> Color(0xFFE3F2FD)
                    OrderStatus.SHIPPING -> Color(0xFFE8F5E9)
                    OrderStatus.COMPLETED -> Color(0xFFE0F2F1)
                    OrderStatus.CANCELLED -> Color(0xFFFFEBEE)
                    OrderStatus.RETURNED -> Color(0xFFE3EAFD)
                }
                // Each status gets a text color matched to the container color chosen above, and
                // the chip receives both through assistChipColors.
                val textColor = when (order.status) {
                    OrderStatus.PENDING -> Color(0xFFF57C00)
                    OrderStatus.PROCESSING -> Color(0xFF1976D2)
                    OrderStatus.SHIPPING -> Color(0xFF43A047)
                    OrderStatus.COMPLETED -> Color(0xFF00897B)
                    OrderStatus.CANCELLED -> Color(0xFFE53935)
                    OrderStatus.RETURNED -> Color(0xFF90A4AE)
                }

                // 使用AssistChip组件来显示状态
                AssistChip(
                    onClick = { /* 状态标签不需要点击事件 */ },
                    label = {
                        val statusText = when (order.status) {
                            // The status label is looked up through appString by resource id
                            // rather than written inline; the chip's onClick is empty, so a tap on
                            // the chip runs no handler.
                            OrderStatus.PENDING -> appString(R.string.auto_l10n_cfede26dc043)
                            OrderStatus.PROCESSING -> appString(R.string.auto_l10n_95d6f2374ab0)
                            OrderStatus.SHIPPING -> appString(R.string.auto_l10n_4cee26054fb9)
                            OrderStatus.COMPLETED -> appString(R.string.auto_l10n_75a23f0f25c1)
                            OrderStatus.CANCELLED -> appString(R.string.auto_l10n_6785df3ca683)
                            OrderStatus.RETURNED -> appString(R.string.auto_l10n_d4c6c7fb2257)
                        }
                        Text(statusText)
                    },
                    shape = RoundedCornerShape(16.dp),
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = backgroundColor,
                        labelColor = textColor
                    )
                )
            }
            
            // 第二行：客户名称
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription marks the small row icons as decorative, so
                // accessibility services read only the text beside them.
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_user),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.Gray
                )
                
                Spacer(modifier = Modifier.width(4.dp))
                
                // weight(1f) gives the name whatever width the icon and spacer leave, so a long
                // name is cut to one line with an ellipsis instead of pushing past the row.
                Text(
                    text = order.customerName,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
            
            // 第三行：送货地址（纯文本）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_location),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.Gray
                )
                
                Spacer(modifier = Modifier.width(4.dp))
                
                // The address follows the same rule as the name: one line, ellipsis at the end,
                // taking the remaining width.
                Text(
                    text = order.address,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
            
            // 第四行：订单备注（如果有）
            if (orderRemarks != null) {
                // This row appears only when the remarks contain a non-whitespace character;
                // takeIf does not trim, so the text shown keeps any leading or trailing spaces the
                // remarks had.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_message),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.Red
                    )
                    
                    Spacer(modifier = Modifier.width(4.dp))
                    
                    // Order remarks are drawn in red, icon and text alike, which separates them
                    // from the batch remarks row that follows.
                    Text(
                        text = orderRemarks,
                        color = Color.Red,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            
            // 第5行：批次备注（如果有）
            if (hasBatchRemark) {
                // The filter below uses the same non-blank test as hasBatchRemark, so whenever
                // this row is shown the summary holds at least one entry.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_message),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFF6200EE)
                    )
                    
                    Spacer(modifier = Modifier.width(4.dp))
                    
                    // 由于可能包含多个批次的备注，需要收集所有批次备注
                    val summary = order.deliveryBatches
                        .filter { !it.remarks.isNullOrBlank() }
                        .map { "批次${it.batchNumber}: ${it.remarks}" }
                        .joinToString(" | ")
                        .also { remarks -> println("OrderListItem: 显示批次备注内容: '$remarks'") }
                    
                    // For batches numbered 1, 2 and 3 with remarks "A", null and "B", the summary
                    // reads "批次1: A | 批次3: B"; it wraps up to three lines with no ellipsis
                    // appended, unlike the single-line rows above.
                    Text(
                        text = summary,
                        color = Color(0xFF6200EE),
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        maxLines = 3, // 显示最多3行
                        overflow = TextOverflow.Visible, // 使用可见的溢出模式，而非省略
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            
            // 第6行：金额和时间信息
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧显示下单时间
                Text(
                    text = appString(R.string.auto_l10n_4bc86d4f0780, SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault()).format(Date(order.createdAt))),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
                
                // 右侧显示金额信息
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 如果有未付款金额，显示
                    val paidAmount = order.paidAmount ?: 0.0
                    // A null paidAmount counts as 0.0; for a total of 120.0 with 80.0 paid the
                    // unpaid amount is 40.0, and with 150.0 paid it clamps to 0.0 instead of going
                    // negative.
                    val unpaidAmount = maxOf(0.0, order.totalAmount - paidAmount)
                    
                    // The unpaid figure appears only when something is still owed; a fully paid or
                    // overpaid order shows just the paid amount.
                    if (unpaidAmount > 0) {
                        // The unpaid text sits to the left of the paid text with 8.dp between
                        // them, and both are formatted by formatCurrency.
                        Text(
                            text = appString(R.string.auto_l10n_2405f11b9aec, formatCurrency(unpaidAmount)),
                            color = Color(0xFFE53935),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                    }
                    
                    // 显示已付款金额
                    Text(
                        text = appString(R.string.auto_l10n_1fc4ecbf8e42, formatCurrency(paidAmount)),
                        color = Color(0xFF2196F3),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // 底部按钮区域
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 小票按钮
                IconButton(
                    onClick = onReceiptClick,
                    modifier = Modifier.size(28.dp)
                ) {
                    // The receipt button passes its tap straight to onReceiptClick; like the other
                    // action buttons it is shrunk to 28.dp with a 16.dp icon.
                    Icon(
                        painter = hejiPainter(R.drawable.ic_receipt),
                        contentDescription = appString(R.string.auto_l10n_7343649ccd22),
                        modifier = Modifier.size(16.dp)
                    )
                }
                
                // 利润按钮
                IconButton(
                    onClick = { showProfitDialog.value = true },
                    modifier = Modifier.size(28.dp)
                ) {
                    // Unlike the other buttons, this one calls no parent callback: its click sets
                    // the local flag that opens the profit dialog. Its icon is drawn at 10.dp.
                    Icon(
                        painter = hejiPainter(R.drawable.ic_chart),
                        contentDescription = appString(R.string.auto_l10n_860f7695f9af),
                        modifier = Modifier.size(10.dp)
                    )
                }
                
                // 利润弹窗
                if (showProfitDialog.value) {
                    // The order's figures as the profit statistics count them: cost is income less profit.
                    val profit = remember(order) { order.calculateProfit() }
                    // For a total of 200.0 and a profit of 50.0 the cost is 150.0; a profit larger
                    // than the total gives a negative cost.
                    val totalCost = order.totalAmount - profit
                    // With the same numbers the margin is 50.0 / 200.0 * 100 = 25.0; a total of
                    // zero or less skips the division and shows 0.0.
                    val profitMargin = if (order.totalAmount > 0) profit / order.totalAmount * 100 else 0.0
                    // AlertDialog draws in its own window, so placing it inside this Row takes no
                    // room between the buttons. Because the remembered profit sits inside the if
                    // block, it is dropped when the dialog closes and computed again on the next
                    // open.
                    AlertDialog(
                        onDismissRequest = { showProfitDialog.value = false },
                        confirmButton = {
                            TextButton(onClick = { showProfitDialog.value = false }) {
                                // The confirm button and a dismiss request both just reset the
                                // flag; the dialog changes nothing on the order.
                                Text(appString(R.string.auto_l10n_b31d8245106a))
                            }
                        },
                        title = { Text(appString(R.string.auto_l10n_c1ebfb6b1195)) },
                        text = {
                            Column {
                                // 利润详情布局
                                // 总收入
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(appString(R.string.auto_l10n_f1e135421537))
                                    // The income line shows order.totalAmount unchanged, the same
                                    // figure the cost and margin are derived from.
                                    Text(
                                        text = appString(R.string.auto_l10n_7533716c1b4d, formatCurrency(order.totalAmount)),
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF2196F3)
                                    )
                                }
                                
                                Spacer(modifier = Modifier.height(8.dp))
                                
                                // 总成本
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(appString(R.string.auto_l10n_72b4a120f77d))
                                    // The cost shown here is the derived totalCost, not a value
                                    // stored on the order.
                                    Text(
                                        text = appString(R.string.auto_l10n_560bc8e72258, formatCurrency(totalCost)),
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF4CAF50)
                                    )
                                }
                                
                                Spacer(modifier = Modifier.height(8.dp))
                                
                                // 利润
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // The rows read label then value, each pair spread to the
                                    // dialog's edges by SpaceBetween.
                                    Text(appString(R.string.auto_l10n_5ff3f2c84f06))
                                    // Profit comes from the order's lines; the cost above is
                                    // income less this profit.
                                    Text(
                                        text = appString(R.string.auto_l10n_88e39f7d522c, formatCurrency(profit)),
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFFFF7043)
                                    )
                                }
                                
                                Spacer(modifier = Modifier.height(8.dp))
                                
                                // 利润率
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(appString(R.string.auto_l10n_6b2900d58d8f))
                                    // String.format uses the default locale, so the margin has one
                                    // decimal place and may use a comma as separator; a margin of
                                    // 33.333 is shown as "33.3".
                                    Text(
                                        text = appString(R.string.auto_l10n_663b7c714473, String.format("%.1f", profitMargin)),
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF9C27B0)
                                    )
                                }
                            }
                        }
                    )
                }
                
                // 编辑按钮
                IconButton(
                    onClick = onEditClick,
                    modifier = Modifier.size(28.dp)
                ) {
                    // The edit button only forwards the tap to onEditClick; opening any editor is
                    // left to the caller.
                    Icon(
                        painter = hejiPainter(R.drawable.ic_edit),
                        contentDescription = appString(R.string.auto_l10n_a58bb9dce5a6),
                        modifier = Modifier.size(16.dp)
                    )
                }
                
                // 删除按钮
                IconButton(
                    onClick = onDeleteClick,
                    modifier = Modifier.size(28.dp)
                ) {
                    // Delete calls onDeleteClick at once; this composable shows no confirmation,
                    // so any prompt before removing the order has to come from the caller.
                    Icon(
                        painter = hejiPainter(R.drawable.ic_delete),
                        contentDescription = appString(R.string.auto_l10n_191cd3faf2c9),
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFFF44336)
                    )
                }
            }
        }
    }
}
