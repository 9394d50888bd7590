/*
 * Gives a pending-member lazy list the key at an index by applying key to items[index].
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.ShopMember

class PendingItemKeyAt(
    private val key: (ShopMember) -> Any?,
    private val items: List<ShopMember>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
