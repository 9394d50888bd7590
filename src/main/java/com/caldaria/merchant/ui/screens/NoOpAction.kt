/*
 * Parameterless callback that does nothing, for places requiring an action.
 */
package com.caldaria.merchant.ui.screens

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
