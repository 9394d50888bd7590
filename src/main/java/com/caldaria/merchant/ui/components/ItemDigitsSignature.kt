/*
 * Wraps digitSignature as a function object, passing the text straight through.
 */
package com.caldaria.merchant.ui.components

private object ItemDigitsSignature : (String) -> CharSequence {
    override fun invoke(text: String): CharSequence {
        return digitSignature(text)
    }
}
