/*
 * Returns a closure that captures the entry and calls onSelected with it only when clicked.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.utils.OfficialProductImageCatalog

private fun onEntryClick(
    onSelected: (OfficialProductImageCatalog.Entry) -> Unit,
    entry: OfficialProductImageCatalog.Entry,
): () -> Unit = { onSelected(entry) }
