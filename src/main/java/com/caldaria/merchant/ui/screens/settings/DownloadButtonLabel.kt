/*
 * Builds the download button's content: a download icon, a 6 dp gap and a medium-weight label
 * whose text depends on whether a download is running.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * Returns the row content as a lambda, and readIsDownloading picks which of the two strings is
 * shown. The icon keeps its own colours because tint is Color.Unspecified. It has a null
 * contentDescription, so only the text describes the button.
 */
internal fun DownloadButtonLabel(
    isDownloading: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_download),
            contentDescription = null,
            modifier = Modifier.size(25.dp),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (readIsDownloading(isDownloading))
                appString(R.string.auto_l10n_a0ef0da255ac)
            else
                appString(R.string.auto_l10n_c0417a25dd23),
            fontWeight = FontWeight.Medium,
        )
}
