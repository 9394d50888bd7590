/*
 * Holds fixed composable icon lambdas for back, sort, add, search, close, select-all, print,
 * delete and receipt-view actions. Eight of them draw a project drawable through hejiPainter,
 * while the close icon uses a Material vector instead. Their sizes fall into groups of 24, 20, 26
 * and 30 dp.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * Color.Unspecified turns tinting off, so the drawable keeps its own colors; every hejiPainter
 * icon below does the same.
 */
private val ordersScreenLambda1: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_navigation_back),
        contentDescription = "Back",
        modifier = Modifier.size(24.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}

private val ordersScreenLambda2: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_sort),
        contentDescription = "More",
        modifier = Modifier.size(24.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}
/**
 * Add uses the same 24 dp, untinted setup as back and sort.
 */
private val ordersScreenLambda3: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_add),
        contentDescription = "Add Order",
        modifier = Modifier.size(24.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}
private val ordersScreenLambda4: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_search),
        contentDescription = "Search",
        modifier = Modifier.size(24.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}

/**
 * Uses the Material Close vector with a fixed White tint at 20 dp, so it shows up only over a
 * background that is not white.
 */
private val ordersScreenLambda5: @Composable () -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(20.dp), tint = androidx.compose.ui.graphics.Color.White)
}
/**
 * Select-all, print and delete share 26 dp, one step up from the 24 dp icons above.
 */
private val ordersScreenLambda6: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_settings_data_management),
        contentDescription = "Select All",
        modifier = Modifier.size(26.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}
private val ordersScreenLambda7: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_print),
        contentDescription = "Print",
        modifier = Modifier.size(26.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}
private val ordersScreenLambda8: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_delete),
        contentDescription = "Delete",
        modifier = Modifier.size(26.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}

/**
 * At 30 dp this is the largest icon, and its content description is the only one read from string
 * resources, so it follows the device locale.
 */
private val ordersScreenLambda9: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_order_paper_voucher),
        contentDescription = stringResource(R.string.order_receipt_view),
        modifier = Modifier.size(30.dp),
        tint = androidx.compose.ui.graphics.Color.Unspecified
    )
}
