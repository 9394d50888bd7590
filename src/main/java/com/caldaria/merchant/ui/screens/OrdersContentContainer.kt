/*
 * Composable body of the orders screen that wraps its content in an AdaptiveContentContainer
 * filling the available size. It holds all screen state and localized strings and passes them
 * unchanged into an OrdersContentBody, which becomes the container's content through
 * composableLambda. The MutableState fields are shared with the rest of the screen, so writes made
 * inside the body are seen by the dialogs and viewers that read the same states. It runs through
 * Compose's Composer and change flags, not as a plain call.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.ui.components.AdaptiveContentContainer
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.ReceiptSequenceInfo

internal class OrdersContentContainer(
    private val colors: AppColors,
    private val searchQuery: MutableState<String>,
    private val selectedStatus: MutableState<OrderStatus?>,
    private val filteredOrders: List<Order>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val context: Context,
    private val strSelectToPrint: String,
    private val showPrintConfirmDialog: MutableState<Boolean>,
    private val view: View,
    private val navController: NavController?,
    private val strCreateFailed: String,
    private val showImportExportDialog: MutableState<Boolean>,
    private val showReceiptYearSettings: MutableState<Boolean>,
    private val showTimeFilterDialog: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val receiptSequenceMap: Map<String, ReceiptSequenceInfo>,
    private val strMultiSelectEntered: String,
    private val selectedOrderForReceipt: MutableState<Order?>,
    private val showReceiptViewer: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the masked change bits equal 0b0010 and the composer reports skipping, the whole
        // group is skipped and nothing below is rebuilt.
        if (changed and 0b1011 == 0b0010 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are emitted only while a trace is running, and this start pairs with
            // the end after the container.
            if (isTraceInProgress()) {
                traceEventStart(1448788806, changed, -1, "com.caldaria.merchant.ui.screens.OrdersScreen.<anonymous>.<anonymous> (OrdersScreen.kt:538)")
            }
            // The body is rebuilt from the current fields each time this runs, so it always sees
            // the latest order list and sequence map.
            AdaptiveContentContainer(
                fillMaxSize = true,
                content = composableLambda(composer, 994759585, true, OrdersContentBody(colors, searchQuery, selectedStatus, filteredOrders, isMultiSelectMode, selectedOrders, showDeleteDialog, context, strSelectToPrint, showPrintConfirmDialog, view, navController, strCreateFailed, showImportExportDialog, showReceiptYearSettings, showTimeFilterDialog, isLoading, receiptSequenceMap, strMultiSelectEntered, selectedOrderForReceipt, showReceiptViewer)),
                composer = composer,
                changed = 0b110110000000,
                defaultsStarted = 0b0011
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
