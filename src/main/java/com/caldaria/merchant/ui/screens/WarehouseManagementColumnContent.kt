/*
 * Lays out the warehouse management panel as one column: a header with counts, a tinted surface, a
 * card surface, a list that fills the remaining height, and a create button at the bottom. Every
 * piece of state comes in as a State or MutableState holder owned by the caller. This function
 * reads only a few of them itself and passes the rest on to the slot composables. Those slots are
 * what read and write the drag, edit, disable, delete and busy holders. The create button only
 * sets the creating flag, and the UI that reacts to it lives wherever that flag is read.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WarehouseManagementColumnContent(
    onDismiss: () -> Unit,
    colors: AppColors,
    warehouses: State<List<Warehouse>>,
    showOrderableStock: State<Boolean>,
    context: Context,
    stockOutOnOrder: MutableState<Boolean>,
    displayWarehouses: MutableState<List<Warehouse>>,
    draggingId: MutableState<String?>,
    busy: MutableState<Boolean>,
    editing: MutableState<Warehouse?>,
    disabling: MutableState<Warehouse?>,
    deleting: MutableState<Warehouse?>,
    dragDistance: MutableState<Float>,
    scope: CoroutineScope,
    creating: MutableState<Boolean>
) {
    Column {
        // Both counts are recomputed from warehouses.value on every recomposition, so three
        // warehouses with two enabled show 2 of 3. Reading .value here also makes this column
        // recompose when the list changes.
        WarehouseManagementHeader(
            enabledCount = warehouses.value.count { it.enabled },
            totalCount = warehouses.value.size,
            onDismiss = onDismiss
        )
        Surface(
            modifier = Modifier
                .padding(start = 18.dp, end = 18.dp)
                .fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            color = colors.primary.copy(alpha = 0.08f),
            border = BorderStroke(
                1.dp,
                colors.primary.copy(alpha = 0.12f)
            ),
            content = {
                WarehouseManagementColumnContentHeaderSlot(colors)
            }
        )
        Surface(
            modifier = Modifier
                .padding(horizontal = 18.dp, vertical = 10.dp)
                .fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            color = colors.cardBackground,
            border = BorderStroke(1.dp, colors.cardBorder),
            content = {
                WarehouseManagementColumnContentListSlot(
                    colors,
                    showOrderableStock,
                    context
                )
            }
        )
        // weight(1.0f) gives the list all the height the other children leave, which keeps the
        // button pinned at the bottom. weight is only available inside a ColumnScope. The slot
        // call builds the LazyListScope content and gets both the source list and the reorderable
        // display copy.
        LazyColumn(
            modifier = Modifier.weight(1.0f),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = WarehouseManagementColumnContentLazySlot(
                colors,
                stockOutOnOrder,
                context,
                displayWarehouses,
                draggingId,
                busy,
                editing,
                disabling,
                deleting,
                dragDistance,
                scope,
                warehouses
            )
        )
        // The button is disabled while busy.value is true, so a create cannot be started during
        // another operation.
        Button(
            onClick = {
                creating.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            enabled = !busy.value,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            contentPadding = PaddingValues(vertical = 13.dp),
            content = {
                WarehouseManagementColumnContentButtonLabel()
            }
        )
    }
}
