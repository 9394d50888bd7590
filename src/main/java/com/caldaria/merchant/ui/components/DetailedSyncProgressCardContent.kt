/*
 * Returns a column-scoped composable lambda that lays out a sync progress screen from top to
 * bottom: a header, a progress card, statistics, an optional completed-items list, an optional
 * error card and an optional dismiss button. Every value comes in as a parameter, so the lambda
 * keeps no state of its own and callers recompose it with new values. 16 dp spacers separate the
 * sections. Each optional section adds its own trailing spacer only when it is shown.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun detailedSyncProgressCardContent(
    syncType: SyncType, isComplete: Boolean, hasError: Boolean, currentOperation: String,
    currentItem: String, totalProgress: Float, currentPhase: SyncPhase, statistics: SyncStatistics,
    completedItems: List<SyncItem>, errorMessage: String, showActions: Boolean, onDismiss: () -> Unit
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SyncHeader(syncType, isComplete, hasError)
        Spacer(modifier = Modifier.height(16.dp))
        SyncProgressCard(
            currentOperation = currentOperation,
            currentItem = currentItem,
            totalProgress = totalProgress,
            currentPhase = currentPhase,
            isComplete = isComplete,
            hasError = hasError
        )
        Spacer(modifier = Modifier.height(16.dp))
        SyncStatisticsCard(statistics = statistics, syncType = syncType)
        Spacer(modifier = Modifier.height(16.dp))
        // For an empty list the heading and the list are both skipped, so no weighted area is
        // reserved.
        if (completedItems.isNotEmpty()) {
            Text(
                text = stringResource(R.string.dspd_detail),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF333333)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // weight(1f) gives the list whatever height is left in the inner Column after the
            // fixed sections, rather than its full content height.
            CompletedItemsList(completedItems = completedItems, modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.height(16.dp))
        }
        // The error card needs both the flag and a non-empty message, so hasError with an empty
        // message shows nothing here.
        if (hasError && errorMessage.isNotEmpty()) {
            ErrorCard(errorMessage)
            Spacer(modifier = Modifier.height(16.dp))
        }
        if (showActions) {
            // The button is red when hasError is true and teal otherwise. For example,
            // hasError=true with isComplete=false gives a red button whose label is the
            // finished-state string rather than Cancel.
            Button(
                onClick = { onDismiss() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (hasError) Color(0xFFE53935) else Color(0xFF14B8A6)
                )
            ) {
                Text(if (isComplete || hasError) appString(R.string.auto_l10n_33246f6a5e5b) else appString(R.string.cancel))
            }
        }
    }
}
