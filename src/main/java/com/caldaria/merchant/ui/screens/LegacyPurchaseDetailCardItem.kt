/*
 * Renders one legacy purchase document as a rounded card holding a vertical stack of label and
 * value rows spaced 9dp apart. Most values are read from the document, but the date comes in
 * already formatted from the caller. Each row's label is a string resource, so the card's wording
 * follows the app's localisation.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.LegacyPurchaseDocument
import com.caldaria.merchant.ui.theme.AppTheme

internal class LegacyPurchaseDetailCardItem(
    private val document: LegacyPurchaseDocument,
    private val date: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit = Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AppTheme.colors.cardBackground)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            LegacyPurchaseInfoRow(
                stringResource(R.string.legacy_purchase_original_number),
                document.externalOrderNumber
            )
            LegacyPurchaseInfoRow(stringResource(R.string.legacy_purchase_date), date)
            // A null supplierName falls back to the unknown-supplier text, so the supplier row is
            // always present.
            LegacyPurchaseInfoRow(
                stringResource(R.string.inv_supplier),
                document.supplierName ?: stringResource(R.string.legacy_purchase_supplier_unknown)
            )
            // The phone row is left out entirely when supplierPhone is null, so a card shows eight
            // rows without a phone or nine with one.
            document.supplierPhone?.let {
                LegacyPurchaseInfoRow(
                    stringResource(R.string.legacy_purchase_supplier_phone),
                    it
                )
            }
            LegacyPurchaseInfoRow(
                stringResource(R.string.legacy_purchase_original_status),
                document.sourceStatus
            )
            // The match ignores case, so "huitaizhang" and "HuiTaiZhang" both show the localised
            // source label. Any other sourceSystem value is shown exactly as stored.
            LegacyPurchaseInfoRow(
                stringResource(R.string.legacy_purchase_data_source),
                if (document.sourceSystem.equals(
                        "HUITAIZHANG",
                        ignoreCase = true
                    )
                ) stringResource(R.string.history_source_huitaizhang) else document.sourceSystem
            )
            LegacyPurchaseInfoRow(
                stringResource(R.string.history_import_batch),
                document.importBatchId
            )
            // Both label and value are fixed resources that are not read from the document, so
            // this row reads the same on every card.
            LegacyPurchaseInfoRow(
                stringResource(R.string.legacy_purchase_inventory_effect),
                stringResource(R.string.legacy_purchase_no_inventory_effect)
            )
            // totalAmount is formatted by formatLegacyMoney and then prefixed with the ¥ sign.
            LegacyPurchaseInfoRow(
                stringResource(R.string.legacy_purchase_document_amount),
                "¥${formatLegacyMoney(document.totalAmount)}"
            )
        }
    }
}
