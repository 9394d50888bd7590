/*
 * Returns a document's id as its key, so two documents with the same id produce the same key.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.LegacyPurchaseDocument

internal object LegacyPurchaseDocumentIdKey : (LegacyPurchaseDocument) -> String {
    override operator fun invoke(
        it: LegacyPurchaseDocument,
    ): String = it.id
}
