/*
 * Singleton string callback that accepts any value and does nothing.
 */
package com.caldaria.merchant.ui.components.product

internal object NoOpStringHandler : Function1<String, Unit> {

    override operator fun invoke(it: String) {
    }
}
