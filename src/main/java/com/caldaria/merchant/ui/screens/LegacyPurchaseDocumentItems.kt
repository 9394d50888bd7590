/*
 * Adds one clickable card per filtered legacy purchase document to a lazy list, storing the tapped
 * document in the caller's selection state, then an 8 dp trailing gap.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.LegacyPurchaseDocument

internal fun LazyListScope.legacyPurchaseDocumentItems(
    filtered: List<LegacyPurchaseDocument>,
    selected: MutableState<LegacyPurchaseDocument?>
) {
    // Keys from legacyPurchaseDocumentKey must be unique within the list, because Compose rejects
    // duplicate keys.
    items(
        filtered,
        key = legacyPurchaseDocumentKey,
    ) { legacyDoc ->
        LegacyPurchaseDocumentCard(legacyDoc) { selected.value = legacyDoc }
    }
    // This gap is added even when filtered is empty, so the list then holds only the spacer.
    item { Spacer(Modifier.height(8.dp)) }
}
