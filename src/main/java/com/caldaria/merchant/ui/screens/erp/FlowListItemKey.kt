/*
 * Derives a flow's key from its id, so duplicate ids yield duplicate keys.
 */
package com.caldaria.merchant.ui.screens.erp

import com.caldaria.merchant.data.model.erp.DepotItemStockFlow

/** 以流水 id 作为列表项的 key */
internal object FlowListItemKey : Function1<DepotItemStockFlow, Any> {
    override fun invoke(flow: DepotItemStockFlow): Any {
        return flow.id
    }
}
