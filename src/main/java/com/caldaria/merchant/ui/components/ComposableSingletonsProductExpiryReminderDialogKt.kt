package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

/**
 * Content of the "later" button in the product expiry reminder dialog.
 */
internal object `ComposableSingletons$ProductExpiryReminderDialogKt` {
  /**
   * Colour and text style come from the enclosing button, so only the string is set here.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.product_expiry_reminder_later))
  }
}
