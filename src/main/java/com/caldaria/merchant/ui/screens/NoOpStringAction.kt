/*
 * A one-string callback that ignores its argument and does nothing.
 */
package com.caldaria.merchant.ui.screens

private object NoOpStringAction : (String) -> Unit {
    override fun invoke(ignored: String) = Unit
}
