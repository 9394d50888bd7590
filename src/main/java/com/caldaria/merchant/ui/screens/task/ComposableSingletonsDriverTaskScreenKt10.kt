/*
 * Provides the content for a row-scoped slot on the driver task screen: a gallery icon followed by
 * a label for choosing from the gallery.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * The RowScope receiver means this can only be invoked inside a Row-like scope, such as a button's
 * content. Items go left to right: a 24 dp untinted icon, a 6 dp gap, then medium-weight text. The
 * icon's null description leaves the text as the accessible label.
 */
internal val driverTaskLambda10: @Composable RowScope.() -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_gallery),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = appString(R.string.choose_from_gallery),
            fontWeight = FontWeight.Medium,
        )
    }
