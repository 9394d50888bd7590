/*
 * Exposes digitSignature as a function object over the given text.
 */
package com.caldaria.merchant.ui.components

private object ProductDigitsSignature : (String) -> CharSequence {
    override fun invoke(text: String): CharSequence {
        return digitSignature(text)
    }
}
