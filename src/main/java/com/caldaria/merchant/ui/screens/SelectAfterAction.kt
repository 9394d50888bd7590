/*
 * Turns a stage-selection callback into a no-argument action that always selects AFTER.
 */
package com.caldaria.merchant.ui.screens

internal class SelectAfterAction(
    private val onSelect: (CompareStage) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelect(CompareStage.AFTER)
    }
}
