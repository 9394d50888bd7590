/*
 * Copies each edited string straight into the recognized total text state, with no parsing or
 * checks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class RecognizedNameChange(
    private val recognizedTotalTextDelegate: MutableState<String>,
) : Function1<String, Unit> {

  override fun invoke(it: String) {
    recognizedTotalTextDelegate.value = it
  }
}
