/*
 * Draws the body of the orders screen as one column: a header that switches between search tools
 * and a multi-select toolbar, then a status filter row or a spacer, then a loading spinner, an
 * empty-state panel or a grid of orders. All mutable state comes in as MutableState holders owned
 * by the caller. The callbacks here only set flags or replace the selection set, and the caller's
 * dialogs and recomposition respond to those changes. The content must be invoked inside a Box,
 * because invoke is an extension on BoxScope.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.utils.ReceiptSequenceInfo

/**
 * Holds every value and state holder the screen body reads, so the caller builds one instance and
 * invokes it. The plain String fields are text resolved ahead of time for toasts and callbacks
 * that run outside composition.
 */
private data class OrdersScreenBoxContent(
    val colors: AppColors,
    val searchQuery: MutableState<String>,
    val selectedStatus: MutableState<OrderStatus>,
    val filteredOrders: List<Order>,
    val isMultiSelectMode: MutableState<Boolean>,
    val selectedOrders: MutableState<Set<String>>,
    val showDeleteDialog: MutableState<Boolean>,
    val context: Context,
    val strSelectToPrint: String,
    val showPrintConfirmDialog: MutableState<Boolean>,
    val view: View,
    val navController: NavController,
    val strCreateFailed: String,
    val showImportExportDialog: MutableState<Boolean>,
    val showReceiptYearSettings: MutableState<Boolean>,
    val showTimeFilterDialog: MutableState<Boolean>,
    val isLoading: MutableState<Boolean>,
    val receiptSequenceMap: Map<String, ReceiptSequenceInfo>,
    val strMultiSelectEntered: String,
    val selectedOrderForReceipt: MutableState<Order?>,
    val showReceiptViewer: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on BoxScope, so inside a Box content lambda the caller can
     * write instance() and the Box scope is supplied implicitly.
     */
    @Composable
    operator fun BoxScope.invoke() {
            Column(modifier = Modifier
                .fillMaxSize()
                .background(colors.pageBackground)) {
                // ===== 全选/取消全选 / 多选模式切换栏 =====
                if (isMultiSelectMode.value) {
                    // Reading selectedOrders.value here subscribes this composition to the
                    // selection. The set is always replaced rather than mutated in place, so every
                    // change recomposes the header.
                    val selectedCount = selectedOrders.value.size
                    // Cancel clears both the mode and the selection, so the next multi-select
                    // starts empty. Select-all takes only the ids in filteredOrders, so orders
                    // hidden by the search or status filter stay unselected. For example, 3
                    // visible orders out of 10 produce a set of 3 ids, and duplicate ids collapse
                    // into one entry.
                    MultiSelectHeader(
                        selectedCount = selectedCount,
                        onCancelMultiSelect = {
                            isMultiSelectMode.value = false
                            selectedOrders.value = emptySet()
                        },
                        onSelectAll = {
                            selectedOrders.value = filteredOrders.map { it.id }.toSet()
                        },
                        onDeleteSelected = { showDeleteDialog.value = true },
                        onPrintSelected = {
                            if (selectedOrders.value.isEmpty()) {
                                // With nothing selected, printing shows a short toast instead of
                                // opening the print confirmation.
                                Toast.makeText(context, strSelectToPrint, Toast.LENGTH_SHORT).show()
                            } else {
                                // Only this flag is set here. The caller owns the confirmation
                                // dialog and decides what printing the current selection means.
                                showPrintConfirmDialog.value = true
                            }
                        }
                    )
                } else {
                    // ===== 搜索栏 =====
                    OrderHeader(
                        searchQuery = searchQuery.value,
                        onSearchQueryChange = { searchQuery.value = it },
                        onCreateOrder = onCreateOrder(view, navController, context, strCreateFailed),
                        onImportExport = { showImportExportDialog.value = true },
                        onReceiptYearSettings = { showReceiptYearSettings.value = true }
                    )
                }

                // ===== 筛选 Chips =====
                if (!isMultiSelectMode.value) {
                    // The status chips and time filter appear only outside multi-select. While a
                    // selection is being built, these controls cannot change filteredOrders from
                    // here.
                    OrderFilterRow(
                        selectedStatus = selectedStatus.value,
                        onStatusChange = { selectedStatus.value = it },
                        onTimeFilter = { showTimeFilterDialog.value = true }
                    )
                } else {
                    // Keeps a 16dp gap under the multi-select header where the filter row would
                    // otherwise be.
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Loading is checked before emptiness, so an empty list shown during a load
                // displays the spinner rather than the empty-state message.
                if (isLoading.value) {
                    // Fills all remaining space so the spinner sits centred in the area the list
                    // would use.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else if (filteredOrders.isEmpty()) {
                    // ===== 空状态 =====
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // A 100dp rounded badge with the same teal as the icon at 10% alpha,
                            // drawn behind a 48dp icon.
                            Box(
                                modifier = Modifier
                                    .size(100.dp)
                                    .clip(RoundedCornerShape(24.dp))
                                    .background(Color(0xFF14B8A6).copy(alpha = 0.1f)),
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon's contentDescription reuses the empty-orders string, so
                                // accessibility services announce the same text that the heading
                                // shows.
                                Icon(
                                    painter = hejiPainter(R.drawable.heji_order_paper_voucher),
                                    contentDescription = stringResource(R.string.orders_empty),
                                    modifier = Modifier.size(48.dp),
                                    tint = Color(0xFF14B8A6)
                                )
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                            // Bold heading in a dark slate colour, with the softer hint text
                            // placed 8dp below it.
                            Text(
                                text = stringResource(R.string.orders_empty),
                                color = Color(0xFF0F172A),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = stringResource(R.string.orders_empty_hint),
                                color = Color(0xFF64748B),
                                fontSize = 14.sp
                            )
                        }
                    }
                } else {
                    // ===== 订单网格 =====
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(LayoutUtils.getGridColumnCount()),
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        // Column count comes from LayoutUtils, and weight(1f) lets the grid take
                        // the height left under the header and filter row. The grid content gets
                        // the state holders themselves rather than their values. This lets item
                        // actions change the selection, the multi-select mode and the
                        // receipt-viewer state directly.
                        ordersGridContent(
                            items = filteredOrders,
                            receiptSequenceMap = receiptSequenceMap,
                            selectedOrders = selectedOrders,
                            navController = navController,
                            isMultiSelectMode = isMultiSelectMode,
                            context = context,
                            strMultiSelectEntered = strMultiSelectEntered,
                            selectedOrderForReceipt = selectedOrderForReceipt,
                            showReceiptViewer = showReceiptViewer
                        )
                    }
                }
            }
    }
}
