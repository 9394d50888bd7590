/*
 * A content-type function that ignores its item and always returns null.
 */
package com.caldaria.merchant.ui.screens

object SubscriptionNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
