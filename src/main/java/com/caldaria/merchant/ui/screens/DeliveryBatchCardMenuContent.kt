/*
 * Supplies the dropdown menu body for one delivery batch card, choosing which actions to show from
 * the batch's delivery status. Pending batches get edit, delete and start items, in-progress
 * batches get a complete item, and every batch gets a navigate item at the end. Most click
 * behaviour is handed to action objects built from the constructor values. The complete action
 * instead runs inline in the given coroutine scope, reports through toasts, and calls onRefresh
 * only after a successful update.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Messages arrive as ready strings, so the coroutine callbacks can show them without calling
 * stringResource, which only works inside composition.
 */
class DeliveryBatchCardMenuContent(
    private val batch: DeliveryBatch,
    private val context: Context,
    private val editBatchMsg: String,
    private val colors: AppColors,
    private val scope: CoroutineScope,
    private val showContextMenu: MutableState<Boolean>,
    private val deletedMsg: String,
    private val onRefresh: () -> Unit,
    private val startedMsg: String,
    private val statusFailMsg: String,
    private val completedMsg: String,
    private val navController: NavController
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(p1: ColumnScope) = with(p1) {
        // Items appear in the order of these blocks, so a pending batch shows edit, delete, start,
        // then navigate.
        if (batch.deliveryStatus == DeliveryStatus.PENDING) {
            DropdownMenuItem(
                text = editBatchText,
                onClick = EditBatchAction(context, editBatchMsg, batch),
                leadingIcon = editBatchIcon
            )
            DropdownMenuItem(
                text = EditMenuItemLabel(colors),
                onClick = DeleteBatchAction(scope, showContextMenu, batch, context, deletedMsg, onRefresh),
                leadingIcon = DeleteMenuItemLabel(colors)
            )
        }

        if (batch.deliveryStatus == DeliveryStatus.PENDING) {
            DropdownMenuItem(
                text = StartMenuItemLabel(colors),
                onClick = StartBatchAction(scope, context, batch, startedMsg, onRefresh, statusFailMsg),
                leadingIcon = { Icon(painter = hejiPainter(R.drawable.heji_spot_delivery), null, tint = colors.info) }
            )
        }

        // Only an in-progress batch offers marking it delivered; pending batches never see this
        // item.
        if (batch.deliveryStatus == DeliveryStatus.IN_PROGRESS) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.delivery_complete), color = colors.success) },
                onClick = {
                    scope.launch {
                        try {
                            // A false result is a handled failure, while thrown exceptions go to
                            // the catch below; in neither case is onRefresh called.
                            val success = DeliveryRepository.updateDeliveryStatusAuthoritatively(context, batch.id, DeliveryStatus.DELIVERED)
                            if (success) {
                                Toast.makeText(context, completedMsg, Toast.LENGTH_SHORT).show()
                                onRefresh()
                            } else {
                                // The repository's last message is preferred, and a blank one
                                // falls back to the generic statusFailMsg.
                                val msg = DeliveryRepository.lastStatusUpdateMessage
                                Toast.makeText(context, if (msg.isBlank()) statusFailMsg else msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // A null exception message is passed as an empty string into the
                            // delivery_action_fail format.
                            Toast.makeText(context, context.getString(R.string.delivery_action_fail, e.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                leadingIcon = CompleteMenuItemLabel(colors)
            )
        }

        // Shown for every status, including DELIVERED and any status not checked above.
        DropdownMenuItem(
            text = navigateText,
            onClick = NavigateAction(navController, batch, context),
            leadingIcon = navigateIcon
        )
    }
}
