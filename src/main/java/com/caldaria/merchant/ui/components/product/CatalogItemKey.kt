/*
 * Maps a catalog item to its id, which serves as the stable key for lazy-list items.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.data.api.PesticideCatalogItem

internal object CatalogItemKey : (PesticideCatalogItem) -> Any {
    override fun invoke(
        item: PesticideCatalogItem
    ): Any = item.id
}
