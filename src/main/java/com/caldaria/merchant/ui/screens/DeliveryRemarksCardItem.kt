/*
 * Lazy list item that shows a batch's delivery remarks in the same rounded, elevated, full-width
 * card style as the batch card. The three state holders pass straight through to
 * DeliveryRemarksContent, which reads the batch and writes the draft text and the dialog flag.
 * This class neither reads nor changes them.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.DeliveryBatch

internal class DeliveryRemarksCardItem(
    private val batch: MutableState<DeliveryBatch>,
    private val editingRemarks: MutableState<String>,
    private val showEditRemarksDialog: MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Card expects a ColumnScope content lambda, and DeliveryRemarksContent implements exactly
        // that type.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            content = DeliveryRemarksContent(batch, editingRemarks, showEditRemarksDialog)
        )
    }
}
