/*
 * Renders a catalog picker into a lazy list: a category header first, then one bordered, clickable
 * card per entry of the already filtered list, and an empty-state row when that list is empty. The
 * instance is itself a LazyListScope lambda, so it can be passed straight into a lazy list's
 * content slot.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.OfficialProductImageCatalog

internal class CatalogListContent(
    private val filtered: List<OfficialProductImageCatalog.Entry>,
    private val categories: List<String>,
    private val category: MutableState<String>,
    private val onSelected: (OfficialProductImageCatalog.Entry) -> Unit,
    private val colors: AppColors,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The header comes first even when nothing matches, so the category header still shows.
        lazyColumn.item { CatalogCategoryHeader(categories, category) }
        // Each row's key comes from its entry, so rows keep their state when the list changes, and
        // Compose requires these keys to be unique.
        lazyColumn.items(
            count = filtered.size,
            key = { CatalogEntryKey(filtered[it]) }
        ) { index ->
            val entry = filtered[index]
            // A tap anywhere on the surface passes the entry to onSelected.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onSelected(entry) },
                shape = RoundedCornerShape(20.dp),
                color = colors.surfaceBackground,
                border = BorderStroke(1.dp, colors.divider.copy(alpha = 0.72f))
            ) {
                CatalogEntryCard(entry, onSelected, colors)
            }
        }
        // With three entries the list holds four items; with none it holds the header and this
        // empty state.
        if (filtered.isEmpty()) lazyColumn.item { CatalogEmptyState(colors) }
    }
}
