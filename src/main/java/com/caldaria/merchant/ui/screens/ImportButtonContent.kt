/*
 * Draws the inside of the import button: a small white spinner while an import runs, otherwise the
 * download icon, then a bold label that carries the selected-row count. The importing state is
 * read on every composition, so flipping that shared flag swaps the icon without building a new
 * object.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal class ImportButtonContent(
    private val selectedCount: Int,
    private val importing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (importing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(19.dp),
                color = androidx.compose.ui.graphics.Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The unspecified tint keeps the drawable's own colours instead of applying the
            // content colour.
            Icon(
                hejiPainter(R.drawable.heji_utility_download),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = androidx.compose.ui.graphics.Color.Unspecified
            )
        }
        // The gap separates the leading indicator from the label in both states.
        Spacer(Modifier.width(7.dp))
        Text(appString(R.string.customer_ai_import_selected, selectedCount), fontWeight = FontWeight.Bold)
    }
}
