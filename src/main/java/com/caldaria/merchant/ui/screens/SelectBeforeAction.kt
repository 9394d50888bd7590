/*
 * Turns a stage-selection callback into a no-argument action that always selects BEFORE.
 */
package com.caldaria.merchant.ui.screens

internal class SelectBeforeAction(
    private val onSelect: (CompareStage) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelect(CompareStage.BEFORE)
    }
}
