/*
 * Defines top-level composable lambdas with fixed content, so a screen can pass the same instance
 * on every recomposition instead of building a new one. Some take no receiver and some are
 * RowScope extensions for row-shaped content slots. Several are empty, while the rest show a label
 * or an icon followed by a label.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * Empty bodies add nothing to the UI when invoked.
 */
internal val lambda_1: @Composable () -> Unit = @Composable {
}

internal val lambda_2: @Composable () -> Unit = @Composable {
}

internal val lambda_3: @Composable () -> Unit = @Composable {
}

internal val lambda_4: @Composable () -> Unit = @Composable {
}

internal val lambda_5: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(R.string.dts_close_preview),
        color = Color(0xFF6B7280),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}

internal val lambda_6: @Composable RowScope.() -> Unit = @Composable {
    Text(text = appString(R.string.settings_logout))
}

internal val lambda_7: @Composable RowScope.() -> Unit = @Composable {
    Text(text = appString(R.string.cancel))
}

internal val lambda_8: @Composable RowScope.() -> Unit = @Composable {
    // A null contentDescription keeps accessibility services from announcing the icon, and the
    // label beside it carries the meaning. Color.Unspecified draws the painter's own colors
    // without a tint.
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_camera),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified,
    )
    // The row places its children side by side, so this adds a 6dp gap between icon and label.
    Spacer(Modifier.width(6.dp))
    Text(text = appString(R.string.auto_l10n_34edcfef474e), fontWeight = FontWeight.Medium)
}

internal val lambda_9: @Composable RowScope.() -> Unit = @Composable {
}

internal val lambda_10: @Composable RowScope.() -> Unit = @Composable {
}
