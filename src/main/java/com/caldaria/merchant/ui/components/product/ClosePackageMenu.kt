/*
 * Callable that closes the package dropdown by writing false into the shared expanded state.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

internal class ClosePackageMenu(
    private val packageExpandedDelegate: MutableState<Boolean>
) : Function0<Unit> {

    override operator fun invoke() {
        packageExpandedDelegate.value = false
    }
}
