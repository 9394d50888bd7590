/*
 * Identity function that returns the given string unchanged, typed as Any.
 */
package com.caldaria.merchant.ui.screens.settings

private object FilterValueIdentity : (String) -> Any {
    override fun invoke(it: String): Any = it
}
