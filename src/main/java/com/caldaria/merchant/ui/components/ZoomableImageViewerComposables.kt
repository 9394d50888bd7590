/*
 * Holds nine prebuilt composable lambdas that draw either a white icon or a plain text label,
 * stored as values so callers can pass the same instances into button and slot parameters. Three
 * take a RowScope receiver, which fits content slots that lay out in a row, such as Material3
 * button content. The other six take no receiver. Labels and content descriptions are looked up
 * through appString by resource id.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

// Shared icon and button-label content for the zoomable image viewer.
internal object ZoomableImageViewerComposables {
    /**
     * With a null contentDescription, accessibility services treat this arrow as decorative. A
     * bare Modifier leaves sizing to Icon itself.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier,
            tint = Color.White,
        )
    }
    val lambda2: @Composable () -> Unit = {
        Icon(
            Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier,
            tint = Color.White,
        )
    }
    /**
     * Because of the RowScope receiver, this can only be invoked from a caller that supplies that
     * scope, such as a button's content lambda.
     */
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(
            appString(R.string.close),
        )
    }
    /**
     * The painter comes from hejiPainter with a drawable id, and this icon has a description, so
     * it is announced.
     */
    val lambda4: @Composable () -> Unit = {
        Icon(
            hejiPainter(R.drawable.heji_utility_save),
            contentDescription = appString(R.string.auto_l10n_f32a9c43f669),
            modifier = Modifier,
            tint = Color.White,
        )
    }
    val lambda5: @Composable () -> Unit = {
        Icon(
            hejiPainter(R.drawable.heji_utility_share),
            contentDescription = appString(R.string.ziv_share),
            modifier = Modifier,
            tint = Color.White,
        )
    }
    val lambda6: @Composable RowScope.() -> Unit = {
        Text(
            appString(R.string.auto_l10n_f4d2fe0e34a6),
        )
    }
    val lambda7: @Composable RowScope.() -> Unit = {
        Text(
            appString(R.string.auto_l10n_63856c026e23),
        )
    }
    /**
     * Unlike lambda4 and lambda5, this icon's size is fixed at 24dp.
     */
    val lambda8: @Composable () -> Unit = {
        Icon(
            Icons.Default.ScreenRotation,
            contentDescription = appString(R.string.auto_l10n_1a89b1a2646b),
            modifier = Modifier.size(
                24.dp
            ),
            tint = Color.White,
        )
    }
    val lambda9: @Composable () -> Unit = {
        Icon(
            hejiPainter(R.drawable.heji_utility_refresh),
            contentDescription = appString(R.string.auto_l10n_7d68a1174fd3),
            modifier = Modifier.size(
                24.dp
            ),
            tint = Color.White,
        )
    }
}
