/*
 * Gives a pending-member lazy list the content type at an index by applying contentType to
 * items[index].
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.ShopMember

class PendingItemContentTypeAt(
    private val contentType: (ShopMember) -> Any?,
    private val items: List<ShopMember>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
