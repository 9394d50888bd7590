/*
 * Draws the body of the remarks card: a header row with the title and, for open deliveries, an
 * edit button, followed by the saved remarks or a placeholder. Reading batch.value here subscribes
 * this composable to the batch state, so a change to the status or the remarks recomposes it and
 * can add or remove the button. Clicking edit runs OpenEditRemarksAction, which fills
 * editingRemarks from the saved remarks and sets showEditRemarksDialog. This class only writes
 * those two states and never reads them.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus

internal class DeliveryRemarksContent(
    private val batch: MutableState<DeliveryBatch>,
    private val editingRemarks: MutableState<String>,
    private val showEditRemarksDialog: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        // The inner column carries the 24dp padding, so the content sits inset from the card
        // edges. Top arrangement and Start alignment are the same as a plain Column's defaults.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween keeps the title at the start and pushes the edit button, when present,
            // to the end. With no button, the title stays at the start.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.delivery_remarks),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // Remarks can only be edited while the delivery is still open
                if (batch.value.deliveryStatus == DeliveryStatus.IN_PROGRESS ||
                    batch.value.deliveryStatus == DeliveryStatus.PENDING
                ) {
                    IconButton(
                        onClick = remember {
                            // remember without keys keeps one action instance across
                            // recompositions. The remarks still stay current because the action
                            // reads batch.value when clicked, not when it is created.
                            OpenEditRemarksAction(
                                batch,
                                editingRemarks,
                                showEditRemarksDialog
                            )
                        },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = stringResource(R.string.cd_edit_remarks),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // isNotBlank treats whitespace-only remarks as empty, so remarks of "   " show the
            // placeholder instead of an invisible line.
            if (batch.value.remarks.isNotBlank()) {
                Text(
                    text = batch.value.remarks,
                    color = Color.Black,
                    fontSize = 14.sp
                )
            } else {
                // Gray italic styling marks this as a placeholder, not text the user entered.
                Text(
                    text = stringResource(R.string.delivery_no_remarks),
                    color = Color.Gray,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic
                )
            }
        }
    }
}
