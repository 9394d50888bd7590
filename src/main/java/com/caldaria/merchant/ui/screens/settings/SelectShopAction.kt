/*
 * Binds one membership to a selection callback; calling the object passes that membership to it.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.model.ShopMembership

class SelectShopAction(
    private val onSelect: (ShopMembership) -> Unit,
    private val membership: ShopMembership
) {
    operator fun invoke() {
        onSelect(membership)
    }
}
