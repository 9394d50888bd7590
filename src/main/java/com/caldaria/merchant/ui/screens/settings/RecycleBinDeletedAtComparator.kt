/*
 * Orders recycle bin items newest first by comparing b's deletedAt against a's.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.RecycleBinItem

class RecycleBinDeletedAtComparator : Comparator<RecycleBinItem> {
    override fun compare(a: RecycleBinItem, b: RecycleBinItem) =
        compareValues(b.deletedAt, a.deletedAt)
}
