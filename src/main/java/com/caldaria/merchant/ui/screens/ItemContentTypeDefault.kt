/*
 * Maps any item to null, leaving it without a content type.
 */
package com.caldaria.merchant.ui.screens

object ItemContentTypeDefault : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
