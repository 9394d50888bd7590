/*
 * Gives every item a null content type, whatever the item is.
 */
package com.caldaria.merchant.ui.screens

private object ProductListScreenNullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
