package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

/**
 * Quantity field label that renders inputLabel as given, so its wording and any unit come from the
 * caller.
 */
internal class QuantityFieldLabel(
    private val inputLabel: String,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Inputs unchanged: keep the previous composition.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(text = inputLabel)
        }
    }
}
