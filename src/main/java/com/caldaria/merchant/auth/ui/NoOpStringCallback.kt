/*
 * A string callback that accepts any value and does nothing.
 */
package com.caldaria.merchant.auth.ui

internal object NoOpStringCallback : Function1<String, Unit> {
    override fun invoke(value: String) {
    }
}
