/*
 * Shows a wide modal that reports the progress of a cloud upload or download.
 * DetailedSyncProgressDialog owns the dialog window and its dismissal rules, then passes every
 * state value to detailedSyncProgressCardContent to build the card. The header, progress card,
 * statistics row, finished-items list, item row and error card composables below each draw one
 * slice of that state. None of them holds state of its own, so the caller drives the whole display
 * by recomposing with new phase, progress, item, completion and error values.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Direction of a cloud sync. */
enum class SyncType(val title: String) {
    /**
     * The title is inserted into each of the three header sentences that SyncHeader builds.
     */
    UPLOAD("上传到云端"),
    DOWNLOAD("从云端下载")
}

/** Stage a sync is in, as shown on the progress card. */
enum class SyncPhase(val label: String) {
    /**
     * The label is shown at the top left of SyncProgressCard, where COMPLETED's label replaces the
     * caller's phase whenever isComplete is true.
     */
    PREPARING("准备中"),
    SYNCING("同步中"),
    COMPLETED("已完成")
}

/** One finished part of a sync (a data kind and how many records it moved). */
data class SyncItem(
    val name: String,
    val count: Int,
    val success: Boolean = true
)

/** Record counts of a sync. */
data class SyncStatistics(
    val uploadedCount: Int = 0,
    val downloadedCount: Int = 0,
    val failedCount: Int = 0
)

/**
 * Progress of an upload or download to the cloud: phase, current step, counts, finished parts and
 * the error. While the sync runs it cannot be dismissed from outside; showActions adds the button.
 */
@Composable
fun DetailedSyncProgressDialog(
    show: Boolean,
    syncType: SyncType,
    currentOperation: String,
    currentItem: String,
    totalProgress: Float,
    currentPhase: SyncPhase,
    completedItems: List<SyncItem>,
    isComplete: Boolean,
    hasError: Boolean,
    errorMessage: String,
    statistics: SyncStatistics,
    onDismiss: () -> Unit,
    showActions: Boolean
) {
    /**
     * Returning before Dialog removes the window from composition, so the dialog is hidden by
     * passing show = false.
     */
    if (!show) return
    /**
     * The dialog can be dismissed only after the sync has finished or failed. While it runs,
     * dismiss requests and the back press are ignored, and a tap outside never closes it.
     * usePlatformDefaultWidth = false lets the card below choose its own size.
     */
    Dialog(
        onDismissRequest = { if (isComplete || hasError) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = isComplete || hasError,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The card takes 92% of the window's width and 80% of its height. Its content comes from
        // detailedSyncProgressCardContent, which receives every value passed in, including
        // showActions and onDismiss.
        Card(
            modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.8f),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = detailedSyncProgressCardContent(
                syncType, isComplete, hasError, currentOperation, currentItem, totalProgress,
                currentPhase, statistics, completedItems, errorMessage, showActions, onDismiss
            )
        )
    }
}

/**
 * hasError is tested before isComplete, so a sync flagged as both is titled as failed. The text
 * color also changes only when hasError is true.
 */
@Composable
internal fun SyncHeader(syncType: SyncType, isComplete: Boolean, hasError: Boolean) {
    Text(
        text = when {
            hasError -> "${syncType.title}失败"
            isComplete -> "${syncType.title}完成"
            else -> "正在${syncType.title}"
        },
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        color = if (hasError) Color(0xFFE53935) else Color(0xFF333333)
    )
}

/**
 * Progress is clamped to 0..1 before use, so 1.3 shows as 100% and -0.2 as 0%.
 */
@Composable
internal fun SyncProgressCard(
    currentOperation: String,
    currentItem: String,
    totalProgress: Float,
    currentPhase: SyncPhase,
    isComplete: Boolean,
    hasError: Boolean
) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF3FAF9), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isComplete) SyncPhase.COMPLETED.label else currentPhase.label,
                    fontSize = 13.sp,
                    color = Color(0xFF14B8A6),
                    modifier = Modifier.weight(1f)
                )
                // toInt truncates, so a progress of 0.456 is shown as 45%, not 46%.
                Text(text = "${(totalProgress.coerceIn(0f, 1f) * 100).toInt()}%", fontSize = 13.sp, color = Color(0xFF666666))
            }
            Spacer(modifier = Modifier.height(8.dp))
            // When isComplete is true the bar is drawn full, whatever totalProgress holds.
            LinearProgressIndicator(
                progress = { if (isComplete) 1f else totalProgress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = if (hasError) Color(0xFFE53935) else Color(0xFF14B8A6)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = currentOperation, fontSize = 14.sp, color = Color(0xFF333333))
            // An empty currentItem hides the second line instead of leaving a blank row.
            if (currentItem.isNotEmpty()) {
                Text(text = currentItem, fontSize = 12.sp, color = Color(0xFF888888))
            }
        }
    }
}

/**
 * Shows only the count for the sync's own direction (uploaded for UPLOAD, downloaded for anything
 * else) beside the failure count. The other direction's count in statistics is not shown.
 */
@Composable
internal fun SyncStatisticsCard(statistics: SyncStatistics, syncType: SyncType) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        if (syncType == SyncType.UPLOAD) {
            Text("已上传 ${statistics.uploadedCount}", fontSize = 13.sp, color = Color(0xFF333333))
        } else {
            Text("已下载 ${statistics.downloadedCount}", fontSize = 13.sp, color = Color(0xFF333333))
        }
        Text("失败 ${statistics.failedCount}", fontSize = 13.sp, color = Color(0xFFE53935))
    }
}

/**
 * The caller's modifier comes first, so it can give the list a weight or height inside the card.
 * The rows are supplied by completedItemsListContent.
 */
@Composable
internal fun CompletedItemsList(completedItems: List<SyncItem>, modifier: Modifier = Modifier) {
    LazyColumn(modifier = modifier.fillMaxWidth(), content = completedItemsListContent(completedItems))
}

/**
 * A success or failure mark, the name taking all remaining width, and the record count at the
 * right end.
 */
@Composable
internal fun SyncItemRow(item: SyncItem) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(text = if (item.success) "✓" else "✗", color = if (item.success) Color(0xFF14B8A6) else Color(0xFFE53935))
        Text(text = item.name, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(start = 8.dp))
        Text(text = item.count.toString(), fontSize = 13.sp, color = Color(0xFF666666))
    }
}

/**
 * errorMessage is shown exactly as given, with no check for an empty string.
 */
@Composable
internal fun ErrorCard(errorMessage: String) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFFFEBEE), modifier = Modifier.fillMaxWidth()) {
        Text(text = errorMessage, fontSize = 13.sp, color = Color(0xFFC62828), modifier = Modifier.padding(12.dp))
    }
}
