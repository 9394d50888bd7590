/*
 * Adapts the stage state into a (CompareStage) -> Unit setter, writing through a local property
 * delegate so readers of that state recompose.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class StageChangeListener(
    private val stageDelegate: MutableState<CompareStage>
) : (CompareStage) -> Unit {
    override fun invoke(stage: CompareStage) {
        var local by stageDelegate
        local = stage
    }
}
