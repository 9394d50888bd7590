/*
 * Gives every item a null content type, so all items count as one reusable type.
 */
package com.caldaria.merchant.ui.components

object LazyNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
