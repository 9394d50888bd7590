/*
 * A string callback that discards its argument and does nothing.
 */
package com.caldaria.merchant.ui.screens

private object IgnoredStringAction : Function1<String, Unit> {
    override fun invoke(ignored: String) = Unit
}
