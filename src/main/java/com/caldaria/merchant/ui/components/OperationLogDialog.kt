/*
 * Shows an operation log in an alert dialog. An empty list shows only the empty text; otherwise
 * each entry becomes a summary line above a smaller line that joins who did it with when. Entries
 * sit in a height-capped lazy list with a divider between neighbours, and the one button closes
 * the dialog through onDismiss.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The operation log of a record: one entry per operation with what was done, who did it (and in
 * which role) and when; emptyText when there is none.
 */
@Composable
fun OperationLogDialog(
    title: String,
    emptyText: String,
    items: List<OperationLogItem>,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Built again on each recomposition with the device locale. occurredAt is read as epoch
    // milliseconds and printed in local time.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            if (items.isEmpty()) {
                Text(emptyText, color = colors.textSecondary)
            } else {
                // Capped at 420dp, so a longer log scrolls within that height.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    items(items.size) { index ->
                        val item = items[index]
                        Column(modifier = Modifier.padding(vertical = 8.dp)) {
                            Text(item.summary, color = colors.textPrimary, fontSize = 14.sp)
                            // A blank name and a null role are both dropped. Name N with role R
                            // gives "N · R", and a blank name with role R gives just "R".
                            val operator = listOfNotNull(item.operatorName.takeIf { it.isNotBlank() }, item.operatorRole)
                                .joinToString(" · ")
                            // Empty parts are filtered out before the two-space join, so an entry
                            // with no operator shows only its time.
                            Text(
                                text = listOf(operator, dateFormat.format(Date(item.occurredAt)))
                                    .filter { it.isNotBlank() }
                                    .joinToString("  "),
                                color = colors.textTertiary,
                                fontSize = 12.sp
                            )
                        }
                        // Dividers go only between entries, never after the last one.
                        if (index < items.lastIndex) HorizontalDivider(color = colors.divider)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
