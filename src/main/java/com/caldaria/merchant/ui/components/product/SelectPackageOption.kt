/*
 * Click action for one package option: it first passes the option to the caller, then closes the
 * menu by clearing the shared expanded flag.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

internal class SelectPackageOption(
    private val onPackageSpecificationChange: (String) -> Unit,
    private val option: String,
    private val packageExpandedDelegate: MutableState<Boolean>
) : Function0<Unit> {

    override operator fun invoke() {
        onPackageSpecificationChange(option)
        packageExpandedDelegate.value = false
    }
}
