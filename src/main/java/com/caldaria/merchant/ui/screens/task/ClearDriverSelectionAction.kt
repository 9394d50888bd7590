/*
 * Wraps a driver-selection callback as a no-argument action that reports "no driver selected" by
 * passing null.
 */
package com.caldaria.merchant.ui.screens.task

import com.caldaria.merchant.data.model.ShopMember

private class ClearDriverSelectionAction(private val onSelect: (ShopMember?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onSelect(null)
    }
}
