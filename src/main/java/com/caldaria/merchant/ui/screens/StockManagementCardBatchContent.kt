/*
 * Lays out the batch selection dialog body: a bold title, a scrollable product list and a row of
 * two buttons. The list and the confirm button share the same selection set. Whatever is toggled
 * in the list is what the confirm action receives, together with both dialog visibility flags. The
 * confirm button's enabled state follows the shared in-progress flag, so the body redraws as that
 * flag changes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product

/**
 * Batch selection dialog body.
 */
@Composable
private fun StockManagementCardBatchContent(
    allProducts: List<Product>,
    batchSelected: MutableState<Set<String>>,
    showBatchDialog: MutableState<Boolean>,
    stockOperationInProgress: MutableState<Boolean>,
    showBatchOpDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.product_batch_select),
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(12.dp))

        // The list is capped at 300 dp tall, so a long product list scrolls inside the dialog
        // instead of pushing the buttons out of view. Its items come from stockBatchItems, which
        // gets the same selection state that the confirm button reads later.
        LazyColumn(
            modifier = Modifier.heightIn(max = 300.dp),
            content = stockBatchItems(allProducts, batchSelected)
        )

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // remember without keys keeps the action built on the first composition. Later
            // recompositions reuse that one handler, which stays bound to these state objects.
            TextButton(
                onClick = remember { batchDialogAction(showBatchDialog) },
                content = ComposableSingletonsProductDetailScreenKt.lambda11
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Confirm is disabled while a stock operation is in progress, so it can't be pressed
            // during a run. Reading the flag here recomposes the button when the flag changes.
            Button(
                onClick = remember { batchConfirmAction(batchSelected, showBatchDialog, showBatchOpDialog) },
                enabled = !stockOperationInProgress.value,
                content = ComposableSingletonsProductDetailScreenKt.lambda12
            )
        }
    }
}
