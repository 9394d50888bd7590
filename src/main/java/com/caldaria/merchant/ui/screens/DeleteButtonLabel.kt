/*
 * Renders the delete-all button's content inside a Row: while isDeleting is true, a small white
 * spinner, an 8 dp gap and a progress label; otherwise a single label.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
fun RowScope.DeleteButtonLabel(isDeleting: Boolean) {
    if (isDeleting) {
                            // The 16 dp size and 2 dp stroke keep the spinner in proportion with
                            // the text beside it.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(appString(R.string.auto_l10n_6f941d67b36a))
                        } else {
                            // Same resource that DeleteAllDataAction compares the typed
                            // confirmation against.
                            Text(appString(R.string.auto_l10n_3c06abe11651))
                        }
}
