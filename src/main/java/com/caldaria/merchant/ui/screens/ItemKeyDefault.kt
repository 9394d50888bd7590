/*
 * Maps any item to null, so lazy lists fall back to position-based keys.
 */
package com.caldaria.merchant.ui.screens

object ItemKeyDefault : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
