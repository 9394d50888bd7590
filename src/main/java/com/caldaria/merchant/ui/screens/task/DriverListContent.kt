/*
 * Fills a lazy list with one item per driver. Each item is drawn by DriverItemContent using the
 * shared current selection and callback.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.composableLambdaInstance

import com.caldaria.merchant.data.model.ShopMember

private class DriverListContent(
    private val drivers: List<ShopMember>,
    private val selectedDriver: ShopMember?,
    private val onSelect: (ShopMember?) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // With key set to null, items are identified by their position rather than by driver.
        lazyListScope.items(
            count = drivers.size,
            key = null,
            contentType = DriverItemContentType(
                DefaultItemContentType,
                drivers,
            ),
            itemContent = composableLambdaInstance(
                -632812321, true,
                DriverItemContent(drivers, selectedDriver, onSelect),
            ),
        )
    }
}
