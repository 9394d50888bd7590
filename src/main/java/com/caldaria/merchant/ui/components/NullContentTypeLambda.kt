/*
 * Content-type function that returns null for whatever item it receives.
 */
package com.caldaria.merchant.ui.components

internal object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
