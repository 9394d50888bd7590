/*
 * Draws one purchase batch as a row with an optional selection checkbox while multi-select is on,
 * then a product thumbnail, then the batch details filling the rest of the width. Selection lives
 * in MutableState handed in by the caller, so a checkbox tap writes a new id set that every reader
 * of the same state sees.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.theme.AppColors

/**
 * isSelected is fixed when the row is built. The product is looked up in productMap by the batch's
 * productId, and a missing entry leaves it null.
 */
internal class BatchCardRow(private val isSelected: Boolean, private val colors: AppColors, private val productMap: Map<String, Product>, private val batch: PurchaseBatch, private val isBatchMultiSelect: MutableState<Boolean>, private val selectedBatchIds: MutableState<Set<String>>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (this@BatchCardRow.isBatchMultiSelect.value) {
                // The new set follows isSelected, not the checkbox's reported value. With
                // isSelected true and ids {a, b}, tapping batch a yields {b}.
                Checkbox(checked = isSelected, onCheckedChange = { _ -> this@BatchCardRow.selectedBatchIds.value = if (isSelected) this@BatchCardRow.selectedBatchIds.value - batch.id else this@BatchCardRow.selectedBatchIds.value + batch.id }, colors = CheckboxDefaults.colors(checkedColor = this@BatchCardRow.colors.error))
                Spacer(Modifier.width(6.dp))
            }
            val product = productMap[this@BatchCardRow.batch.productId]
            // Prefer the remote image URL, fall back to the local image URI.
            val imageUrl = product?.imageUrl?.takeIf { it.isNotBlank() } ?: product?.imageUri?.takeIf { it.isNotBlank() }
            PurchaseBatchProductThumbnail(imageUrl)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the details whatever width the checkbox, thumbnail and spacers
            // leave.
            PurchaseBatchCardContent(batch = this@BatchCardRow.batch, modifier = Modifier.weight(1f))
        }
    }
}
