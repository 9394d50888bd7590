/*
 * Flips the stage state between BEFORE and AFTER on each call, so two calls restore the starting
 * stage.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class StageToggleAction(
    private val stageDelegate: MutableState<CompareStage>
) : () -> Unit {
    override fun invoke() {
        val local = stageDelegate
        val current = local.value
        local.value = if (current == CompareStage.BEFORE) CompareStage.AFTER else CompareStage.BEFORE
    }
}
