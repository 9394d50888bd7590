/*
 * Keeps a single composable with a RowScope receiver on an object, so the same instance is reused
 * across recompositions. It lays out a save icon, a 6 dp gap and a bold label in a row.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

/**
 * Content of the export button in the pesticide ledger export dialog.
 */
internal object `ComposableSingletons$PesticideLedgerExportDialogKt` {
  /**
   * Color.Unspecified draws the drawable in its own colors instead of tinting it, and the null
   * contentDescription marks the icon as decorative, so the text beside it carries the meaning for
   * accessibility.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Icon(
      painter = hejiPainter(id = R.drawable.heji_utility_save),
      contentDescription = null,
      modifier = Modifier.`size`(size = 21.`dp`),
      tint = Color.Unspecified)
    Spacer(modifier = Modifier.`width`(width = 6.`dp`))
    Text(text = stringResource(id = R.string.pesticide_ledger_export_action),
      fontWeight = FontWeight.Bold)
  }
}
