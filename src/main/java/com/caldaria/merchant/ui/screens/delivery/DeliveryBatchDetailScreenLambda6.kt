/*
 * A singleton holds one shared composable lambda whose body emits nothing.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.Composable

internal object DeliveryBatchDetailScreenLambda6 {

    // Renders nothing.
    val lambda: @Composable () -> Unit = {
    }
}
