/*
 * Appends a blank draft line to the shared list that the header counts, with empty name, unit
 * price and total, quantity "1" and a localized uncertainty marker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.LocalizedStringsKt

/** Appends a new empty draft line. */
internal class AddDraftLineAction(
    private val draftLines: SnapshotStateList<ReceiptDraftLine>,
) : Function0<Unit> {

  override fun invoke() {
    draftLines.add(ReceiptDraftLine(
      nameText = "",
      uncertainMarker = LocalizedStringsKt.appString(R.string.auto_l10n_04d7e6fc2cc7),
      qtyText = "1",
      unitPriceText = "",
      lineTotalText = ""
    ))
  }
}
