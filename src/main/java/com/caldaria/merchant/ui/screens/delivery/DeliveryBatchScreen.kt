package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.repository.DeliveryRepository

/**
 * The batch opened by its id alone (after a task is published with printing): the batch detail
 * of the batch's own order.
 */
@Composable
fun DeliveryBatchScreen(navController: NavController, batchId: String, autoPrint: Boolean = false) {
    val orderId = remember(batchId) { DeliveryRepository.getDeliveryBatchById(batchId)?.orderId.orEmpty() }
    DeliveryBatchDetailScreen(
        shopId = MerchantApplication.getCurrentShopId().orEmpty(),
        orderId = orderId,
        batchId = batchId,
        autoPrint = autoPrint,
        onNavigateBack = { navController.popBackStack() },
        onNavigateToBatches = { id -> navController.navigate("order_detail/$id") },
        onNavigateToLogistics = { _, _ -> },
        onNavigateToCostDetail = { _, _ -> }
    )
}
