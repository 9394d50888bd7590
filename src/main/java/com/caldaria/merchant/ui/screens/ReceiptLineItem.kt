/*
 * Renders one receipt draft line as an editor inside a lazy list item. It reads the line from
 * items, and sends edits and deletes to the shared draftLines list by matching the line's id.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun LazyItemScope.ReceiptLineItem(
    index: Int,
    items: List<ReceiptDraftLine>,
    draftLines: SnapshotStateList<ReceiptDraftLine>,
    colors: AppColors
) {
    val item = items[index]

    ReceiptLineEditor(
        line = item,
        onChange = { transform ->
            updateLine(draftLines, item.id, transform)
        },
        onDelete = {
            draftLines.removeAll { l -> l.id == item.id }
        },
        colors = colors
    )
}
