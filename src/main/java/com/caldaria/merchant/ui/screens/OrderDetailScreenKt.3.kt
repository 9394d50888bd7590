package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderOperationLogbook
import com.caldaria.merchant.data.model.ShopOperatorIdentity
import com.caldaria.merchant.ui.components.OperationLogDialog
import com.caldaria.merchant.ui.components.OperationLogItem

@Composable
private fun OrderOperationLogDialog(
    order: Order,
    onDismiss: () -> Unit
) {
    // Keyed on the order, so a different order object starts from a fresh snapshot. The logs are
    // read right away so the dialog has content before the refresh finishes.
    val logs = remember(order) {
        mutableStateOf(OrderOperationLogbook.visibleLogs(order))
    }
    // Reload the visible logs once the shop's operator list has been refreshed.
    LaunchedEffect(order.id) {
        ShopOperatorIdentity.refreshMembers()
        // Writing to the state makes this dialog recompose with the reloaded entries.
        logs.value = OrderOperationLogbook.visibleLogs(order)
    }
    OperationLogDialog(
        title = stringResource(R.string.od_operation_log),
        emptyText = stringResource(R.string.od_operation_log_empty),
        items = logs.value.map {
            // Copies each log field one-to-one into the dialog's item type.
            OperationLogItem(
                summary = it.summary,
                operatorName = it.operatorName,
                operatorRole = it.operatorRole,
                occurredAt = it.occurredAt,
                operatorId = it.operatorId
            )
        },
        onDismiss = onDismiss
    )
}
