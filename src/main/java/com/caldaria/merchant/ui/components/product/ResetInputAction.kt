/*
 * A no-argument callback that sets the input mode state to its fixed mode, then clears the weight
 * state so no weight typed earlier carries over.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ResetInputAction(
    private val mode: String,
    private val inputModeDelegate: MutableState<String>,
    private val inputWeightDelegate: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        setInputModeState(inputModeDelegate, mode)
        setInputWeightState(inputWeightDelegate, "")
    }
}
