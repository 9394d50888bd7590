/*
 * Key function that returns null for every input.
 */
package com.caldaria.merchant.ui.screens

object BatchItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Nothing? = null
}
