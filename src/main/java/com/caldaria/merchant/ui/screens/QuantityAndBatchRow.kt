/*
 * Acts as a lazy-list item that places two compact fields side by side: the actual quantity per
 * product and an optional batch number. Each field shows its shared state and writes edits back
 * through a handler. Quantity edits pass through a sanitizer that drops disallowed characters
 * before storing, while batch text is stored as typed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QuantityAndBatchRow(
    private val actualQuantity: MutableState<String>,
    private val batchNumber: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Top alignment lines up the tops of both fields if one grows taller than the other.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both fields use weight 1, so they split the row width evenly.
            CompactField(
                value = actualQuantity.value,
                onValue = QuantitySanitizer(actualQuantity),
                label = "每种商品实际数量",
                hint = "例如：2",
                modifier = Modifier.weight(1f)
            )
            CompactField(
                value = batchNumber.value,
                onValue = BatchNumberHandler(batchNumber),
                label = "商品批次",
                hint = "可选",
                modifier = Modifier.weight(1f)
            )
        }
    }
}
