package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem

// Default content type: every item gets none.
internal object LegacyPurchaseDetailNoKey : (LegacyPurchaseDocumentItem) -> Any? {
    /**
     * Null for every item puts all rows in one shared content type.
     */
    override operator fun invoke(item: LegacyPurchaseDocumentItem): Any? = null
}
