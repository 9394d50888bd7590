/*
 * Sends one product through ApiSyncService when ApiConfig reports the API is configured, and
 * otherwise does nothing.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService

private suspend fun syncRotatedProduct(rotatedProduct: com.caldaria.merchant.data.model.Product) {
    if (ApiConfig.isConfigured()) {
        ApiSyncService.syncSingleProduct(rotatedProduct)
    }
}
