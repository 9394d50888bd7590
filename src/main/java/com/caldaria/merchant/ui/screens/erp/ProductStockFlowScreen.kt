/*
 * Shows the stock movement history of one product: a header with its name and specification, a
 * summary card with current stock, optional orderable stock and inbound and outbound totals, then
 * a list of movement cards or an empty state. loadProductFlows turns StockRepository operation
 * records into DepotItemStockFlow rows, hiding decrements whose order is deleted. When a product
 * has no such records, it falls back to the cached flows of StockFlowRepository. The screen keeps
 * these rows in one state holder, which it hands to a ProductFlowsObserver registered on
 * StockRepository while the screen is shown. Totals, current stock and the re-read product are
 * keyed on that list, so they recompute whenever a new list is assigned.
 */
package com.caldaria.merchant.ui.screens.erp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.brandProductName
import com.caldaria.merchant.data.model.effectiveOrderStock
import com.caldaria.merchant.data.model.displayOperationLabel
import com.caldaria.merchant.data.model.isOrderDeleteRollbackRecord
import com.caldaria.merchant.data.model.erp.DepotItemStockFlow
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.erp.StockFlowRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.settings.rememberShowOrderableStock
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry composable for one productId. The header and unit use a product snapshot taken once per
 * id, while the stock figures use a product re-read on every flow change, so the two can differ
 * after a refresh.
 */
@Composable
fun ProductStockFlowScreen(
    navController: NavController,
    productId: String
) {
    // Read once per productId. The title, subtitle and unit come from this value, not from
    // latestProduct below.
    val product = remember(productId) { ProductRepository.getProductById(productId) }
    // The first load runs synchronously during composition. Because the remember is keyed on
    // productId, a new id builds a fresh state holder with that id's rows.
    val flows = remember(productId) { mutableStateOf(loadProductFlows(productId)) }

    // Keyed on productId, so a change of id removes the old observer before adding one for the new
    // id. onDispose unregisters it when the screen leaves composition; without it the observer
    // would stay registered with the old state holder.
    DisposableEffect(productId) {
        val observer = ProductFlowsObserver(flows, productId)
        StockRepository.addObserver(observer)
        onDispose { StockRepository.removeObserver(observer) }
    }

    // Reading flows.value here ties this composition to the state. Assigning a new list recomposes
    // the screen and invalidates every remember below that is keyed on currentFlows.
    val currentFlows = flows.value
    // Sums the absolute quantities of INBOUND rows only; ADJUSTMENT rows count toward neither
    // total. Example: rows +5 inbound, -3 outbound and -2 adjustment give inbound 5 and outbound
    // 3.
    val totalInbound = remember(currentFlows) {
        currentFlows
            .filter { it.billType == com.caldaria.merchant.data.model.enums.BillType.INBOUND }
            .sumOf { it.getAbsNumber() }
    }
    val totalOutbound = remember(currentFlows) {
        currentFlows
            .filter { it.billType == com.caldaria.merchant.data.model.enums.BillType.OUTBOUND }
            .sumOf { it.getAbsNumber() }
    }
    // Keyed on currentFlows as well as the id, so the product is fetched again after each flow
    // change and its stock figure follows the new records.
    val latestProduct = remember(productId, currentFlows) { ProductRepository.getProductById(productId) }
    val currentStock = remember(latestProduct, currentFlows) {
        // Fallback chain: the product's stock, else the afterStock of the first row, else 0. When
        // the rows come from operation records the first row is the newest, because
        // loadProductFlows sorts them newest first.
        latestProduct?.stock ?: currentFlows.firstOrNull()?.afterStock ?: 0
    }
    // Keyed on latestProduct and currentStock. With no product, orderable stock equals currentStock.
    val currentOrderStock = remember(latestProduct, currentStock) {
        latestProduct?.effectiveOrderStock ?: currentStock
    }

    val appTheme = AppTheme.colors
    // This setting decides whether a separate orderable-stock metric appears and how the first
    // metric is labelled.
    val showOrderableStock by rememberShowOrderableStock()
    // The specification is trimmed and formatted only when non-blank. The subtitle joins it to a
    // fixed string with " · ", so a product without a specification shows only the fixed text.
    val summary = product?.specification
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { stringResource(R.string.history_item_spec_format, it) }
    val subtitle = listOfNotNull(summary, stringResource(R.string.auto_l10n_c8dfc54bcaf8)).joinToString(" · ")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appTheme.pageBackground)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // navigateUp pops this destination and does not reload the previous screen's data.
            IconButton(
                onClick = { navController.navigateUp() },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.auth_back),
                    modifier = Modifier.size(22.dp),
                    tint = appTheme.textPrimary
                )
            }
            // weight(1f) gives the titles the width left after the back button, so a long name is
            // ellipsized on one line.
            Column(modifier = Modifier.weight(1f)) {
                // A product missing from ProductRepository still gets a title, taken from a string
                // resource.
                Text(
                    text = product?.brandProductName()
                        ?: stringResource(R.string.auto_l10n_7278def9ac1a),
                    color = appTheme.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = subtitle,
                    color = appTheme.textTertiary,
                    fontSize = 12.sp
                )
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = appTheme.cardBackground,
            border = BorderStroke(1.dp, appTheme.cardBorder)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With orderable stock shown, this metric is relabelled as actual stock and loses
                // its prominent size. The row then holds four equal-weight metrics instead of
                // three.
                FlowMetric(
                    label = stringResource(if (showOrderableStock) R.string.inventory_actual_stock else R.string.inventory_stock),
                    value = currentStock.toString(),
                    color = appTheme.textPrimary,
                    prominent = !showOrderableStock,
                    modifier = Modifier.weight(1f)
                )
                if (showOrderableStock) {
                    FlowMetric(
                        label = stringResource(R.string.inventory_orderable_stock),
                        value = currentOrderStock.toString(),
                        color = appTheme.info,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Inbound and outbound totals use the success and warning colours, the same
                // accents FlowItemCard gives incoming and outgoing rows.
                FlowMetric(stringResource(R.string.auto_l10n_3c79e12a729c), totalInbound.toString(), appTheme.success, Modifier.weight(1f))
                FlowMetric(stringResource(R.string.auto_l10n_0fbdf72596ad), totalOutbound.toString(), appTheme.warning, Modifier.weight(1f))
            }
        }

        if (currentFlows.isEmpty()) {
            EmptyFlowState()
        } else {
            // A missing product gives an empty unit, which FlowItemCard then leaves off the
            // quantity.
            FlowList(currentFlows, product?.unit ?: "")
        }
    }
}

/** 该商品的库存流水：操作流水为主，无流水时回退到原缓存流水 */
internal fun loadProductFlows(productId: String): List<DepotItemStockFlow> {
    // For each record the filter and the order-number lookup below each scan the full unfiltered
    // order list, so the cost grows with records times orders.
    val ops = StockRepository.getRecordsByProductId(productId)
        .filter { operation ->
            // 关联订单已删除的减库存流水不展示
            if (operation.operationType != com.caldaria.merchant.data.model.StockOperationType.DECREMENT) return@filter true
            val orderId = operation.relatedOrderId
            // A decrement with no linked order is always kept.
            if (orderId.isNullOrBlank()) return@filter true
            // A linked order that cannot be found gives null, and null != true keeps the record.
            // Only an order that is present and marked deleted hides it.
            OrderRepository.getAllOrdersUnfiltered().firstOrNull { it.id == orderId }?.isDeleted != true
        }
        .map { operation ->
        val orderNumber = operation.relatedOrderNumber
            ?: operation.relatedOrderId?.let { id -> OrderRepository.getAllOrdersUnfiltered().firstOrNull { it.id == id }?.orderNumber }
        // The related batch number wins over the record's own batch number.
        val batchNumber = operation.relatedBatchNumber ?: operation.batchNumber
        // Example: order "A1" with batch "7" gives "A1 批次#7", batch alone gives "批次#7", and with
        // neither the result is blank, so the operation's display label is used.
        val linkNumber = buildString {
            if (!orderNumber.isNullOrBlank()) append(orderNumber)
            if (!batchNumber.isNullOrBlank()) {
                if (isNotBlank()) append(" ")
                append("批次#$batchNumber")
            }
        }.ifBlank { operation.displayOperationLabel() }
        // INCREMENT maps to INBOUND and DECREMENT to OUTBOUND; any other type, such as ADJUSTMENT
        // or INVENTORY, becomes ADJUSTMENT. Below, number keeps the signed quantity and
        // basicNumber its absolute value. allPrice uses totalAmount, else unitPrice times the
        // absolute quantity, so 2.5 and -4 give 10.0.
        val billType = when (operation.operationType) {
            com.caldaria.merchant.data.model.StockOperationType.INCREMENT -> com.caldaria.merchant.data.model.enums.BillType.INBOUND
            com.caldaria.merchant.data.model.StockOperationType.DECREMENT -> com.caldaria.merchant.data.model.enums.BillType.OUTBOUND
            else -> com.caldaria.merchant.data.model.enums.BillType.ADJUSTMENT
        }

        // Both id and depotItemId take the operation id. headerId and billNumber each walk a
        // fallback chain, so they are never null even with no order or batch.
        DepotItemStockFlow(
            id = operation.id,
            depotItemId = operation.id,
            headerId = operation.relatedOrderId ?: operation.relatedBatchId ?: batchNumber ?: operation.id,
            billNumber = orderNumber ?: batchNumber ?: operation.reason ?: operation.operationType.displayName,
            billType = billType,
            billSubType = when (operation.operationType) {
                // Order matters here: the order-delete rollback check runs before the reason
                // keywords. A rollback record whose reason also mentions returns is therefore
                // still ORDER_DELETE_ROLLBACK.
                com.caldaria.merchant.data.model.StockOperationType.INCREMENT -> when {
                    operation.isOrderDeleteRollbackRecord() -> com.caldaria.merchant.data.model.enums.BillSubType.ORDER_DELETE_ROLLBACK
                    // A null reason fails this check and falls through to PURCHASE_INBOUND.
                    operation.reason?.contains("退货", ignoreCase = true) == true -> com.caldaria.merchant.data.model.enums.BillSubType.RETURN_INBOUND
                    else -> com.caldaria.merchant.data.model.enums.BillSubType.PURCHASE_INBOUND
                }
                // Reason keywords are tested in order, and the first match wins. A reason holding
                // both 配送 and 销售 becomes DELIVERY_OUTBOUND; one with no keyword, or no reason at
                // all, becomes OTHER_OUTBOUND.
                com.caldaria.merchant.data.model.StockOperationType.DECREMENT -> when {
                    operation.reason?.contains("配送", ignoreCase = true) == true -> com.caldaria.merchant.data.model.enums.BillSubType.DELIVERY_OUTBOUND
                    operation.reason?.contains("销售", ignoreCase = true) == true -> com.caldaria.merchant.data.model.enums.BillSubType.SALES_OUTBOUND
                    // Either of the two damage keywords selects DAMAGE_OUTBOUND.
                    operation.reason?.contains("报损", ignoreCase = true) == true || operation.reason?.contains("损耗", ignoreCase = true) == true ->
                        com.caldaria.merchant.data.model.enums.BillSubType.DAMAGE_OUTBOUND
                    else -> com.caldaria.merchant.data.model.enums.BillSubType.OTHER_OUTBOUND
                }
                // ADJUSTMENT and INVENTORY keep distinct subtypes here, although both share the
                // ADJUSTMENT bill type.
                com.caldaria.merchant.data.model.StockOperationType.ADJUSTMENT -> com.caldaria.merchant.data.model.enums.BillSubType.OTHER_ADJUSTMENT
                com.caldaria.merchant.data.model.StockOperationType.INVENTORY -> com.caldaria.merchant.data.model.enums.BillSubType.INVENTORY_ADJUSTMENT
            },
            materialId = operation.productId,
            materialName = operation.productName,
            materialCode = operation.productCode,
            depotId = "default",
            depotName = "默认仓库",
            number = operation.quantity,
            basicNumber = kotlin.math.abs(operation.quantity),
            unitPrice = operation.unitPrice ?: 0.0,
            allPrice = operation.totalAmount ?: (operation.unitPrice ?: 0.0) * kotlin.math.abs(operation.quantity),
            beforeStock = operation.beforeQuantity,
            afterStock = operation.afterQuantity,
            operPersonName = operation.operatedBy,
            linkNumber = linkNumber,
            linkId = operation.relatedOrderId ?: operation.relatedBatchId,
            remark = operation.note ?: operation.displayOperationLabel(),
            shopId = operation.shopId,
            createTime = operation.timestamp.toEpochMilli()
        )
    }

    // 有操作流水则按时间倒序返回；否则回退到原缓存流水
    return if (ops.isNotEmpty()) ops.sortedByDescending { it.createTime }
    else StockFlowRepository.getFlowsByMaterialId(productId)
}

/**
 * Draws one metric as a value above its label. prominent enlarges and bolds both texts and gives
 * the label the secondary colour instead of tertiary.
 */
@Composable
private fun FlowMetric(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
    prominent: Boolean = false
) {
    val theme = AppTheme.colors
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = color,
            fontSize = if (prominent) 22.sp else 16.sp,
            fontWeight = if (prominent) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1
        )
        Text(
            text = label,
            color = if (prominent) theme.textSecondary else theme.textTertiary,
            fontSize = if (prominent) 13.sp else 10.sp,
            fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

/**
 * Each row is keyed by flow id, so Compose can keep item identity across list refreshes.
 * LazyColumn requires these keys to be unique within the list.
 */
@Composable
private fun FlowList(list: List<DepotItemStockFlow>, unit: String) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        items(
            items = list,
            key = { it.id }
        ) { flow ->
            FlowItemCard(flow, unit)
        }
    }
}

/**
 * Draws one movement row: a coloured bar, the subtype name, a meta line, the signed quantity, and
 * the stock before and after.
 */
@Composable
internal fun FlowItemCard(flow: DepotItemStockFlow, unit: String) {
    val theme = AppTheme.colors
    // The formatter is remembered per card and uses the default locale. The pattern has no year,
    // so entries from different years can show the same date.
    val dateFormat = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    // Bill type decides the direction when it is INBOUND or OUTBOUND. Any other type falls back to
    // the sign of number, and zero counts as incoming.
    val isIn = when (flow.billType) {
        com.caldaria.merchant.data.model.enums.BillType.INBOUND -> true
        com.caldaria.merchant.data.model.enums.BillType.OUTBOUND -> false
        else -> flow.number >= 0
    }
    val accent = if (isIn) theme.success else theme.warning
    val operator = flow.operPersonName?.takeIf { it.isNotBlank() }
    // Joins the non-empty parts with " · ". It drops a link number equal to the subtype name, the
    // default depot name, a blank operator and a zero amount. Example: "A1 批次#7 · 03-05 14:20 ·
    // ¥12.50".
    val meta = listOfNotNull(
        flow.linkNumber?.takeIf { it.isNotBlank() && it != flow.billSubType.displayName },
        flow.depotName?.takeIf { it.isNotBlank() && it != "默认仓库" },
        operator,
        dateFormat.format(Date(flow.createTime)),
        if (flow.allPrice != 0.0) "¥${String.format("%.2f", flow.allPrice)}" else null
    ).joinToString(" · ")

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = theme.cardBackground,
        border = BorderStroke(1.dp, theme.cardBorder)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thin bar repeats the direction colour used for the quantity text.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(32.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(accent)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = flow.billSubType.displayName,
                    color = theme.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (meta.isNotBlank()) {
                    Text(
                        text = meta,
                        color = theme.textTertiary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // The sign comes from isIn and the magnitude from getAbsNumber, with the unit
                // appended when non-blank. Example: an outbound row of 3 in unit "kg" shows
                // "-3kg".
                Text(
                    text = "${if (isIn) "+" else "-"}${flow.getAbsNumber()}${if (unit.isNotBlank()) unit else ""}",
                    color = accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Shows stock as recorded on the row, so it can differ from the live stock in the
                // summary card.
                Text(
                    text = "${flow.beforeStock} → ${flow.afterStock}",
                    color = theme.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Shown in place of the list when the product has no rows from either source.
 */
@Composable
private fun EmptyFlowState() {
    val theme = AppTheme.colors
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Color.Unspecified leaves the drawable's own colours untinted.
            Icon(
                painter = hejiPainter(R.drawable.heji_order_paper_voucher),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(stringResource(R.string.report_no_records), color = theme.textTertiary, fontSize = 15.sp)
        }
    }
}
