/*
 * Two text-change callbacks that discard the new text; the category field uses the second.
 */
package com.caldaria.merchant.ui.screens

internal object EmptyStringCallback : (String) -> Unit {
    override fun invoke(it: String) = Unit
}

internal object CategoryNoOpChange : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
