/*
 * Wraps onSelected and one entry into a no-argument handler, so onSelected runs only when the
 * handler is invoked.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.utils.OfficialProductImageCatalog

private fun onEntryButtonClick(
    onSelected: (OfficialProductImageCatalog.Entry) -> Unit,
    entry: OfficialProductImageCatalog.Entry,
): () -> Unit = { onSelected(entry) }
