/*
 * Provides a shared String callback whose invoke discards its argument and does nothing.
 */
package com.caldaria.merchant.ui.components.product

internal object ProductSpecCardIgnoreString : Function1<String, Unit> {
    override fun invoke(it: String) {
    }
}
