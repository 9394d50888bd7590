/*
 * Builds the row content of the gallery-scan button, which switches between an idle look and a
 * busy look. While the isReadingImage state holds true, the row shows a spinner and a reading
 * label. Otherwise it shows the gallery icon and the from-gallery label.
 */
package com.caldaria.merchant.ui.components.product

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * Returns a RowScope lambda instead of being composable itself, so the result can be passed
 * directly as a button's content slot.
 */
internal fun PesticideScannerButtonContent(
    isReadingImage: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
        if (readIsReadingImage(isReadingImage)) {
            CircularProgressIndicator(
                modifier = Modifier.size(19.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // The label beside the icon describes the button, so it has no content description;
            // the Unspecified tint keeps the drawable's own colours.
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_gallery),
                contentDescription = null,
                modifier = Modifier.size(25.dp),
                tint = Color.Unspecified,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(if (readIsReadingImage(isReadingImage)) R.string.pesticide_scan_image_reading else R.string.pesticide_scan_from_gallery),
            fontWeight = FontWeight.SemiBold
        )
    }
