package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class InputModeLabel(
    private val inputModeDelegate: MutableState<String>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Inputs unchanged: keep the previous composition.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Reading the state during composition makes a mode change, such as one from
            // ResetInputAction, recompose this label.
            Text(text = getInputModeState(inputModeDelegate))
        }
    }
}
