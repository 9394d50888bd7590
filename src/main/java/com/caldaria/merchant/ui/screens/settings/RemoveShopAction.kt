/*
 * Binds one membership to a removal callback; calling the object passes that membership to it.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.model.ShopMembership

class RemoveShopAction(
    private val onRemove: (ShopMembership) -> Unit,
    private val membership: ShopMembership
) {
    operator fun invoke() {
        onRemove(membership)
    }
}
