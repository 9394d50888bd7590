/*
 * Derives a string key for a catalog entry from its sha256 field alone.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.utils.OfficialProductImageCatalog

private fun entryKey(entry: OfficialProductImageCatalog.Entry): String = entry.sha256
