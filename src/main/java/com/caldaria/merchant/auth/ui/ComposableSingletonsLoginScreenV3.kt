/*
 * Supplies ready-made composable lambdas for the login screen's slots: short text labels, a
 * verified badge, a back arrow and row-scoped button contents. Each property is built once, when
 * the object is first accessed, and every later read returns that same instance. Because the
 * properties are var, reassigning one changes what every later reader receives. Slots without a
 * receiver suit plain content parameters, while the RowScope ones fit row-based content such as
 * button bodies.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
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
 * The casts from composableLambdaInstance to the exact function types are unchecked, which this
 * suppression silences.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$LoginScreenV3Kt` {
    // Lambdas 1, 5-9 are backed by their own compiled lambda classes.
    var lambda_1: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
        composableLambdaInstance(-1634010358, false, `ComposableSingletons$LoginScreenV3Kt$1`.INSTANCE)
            as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    /**
     * The label is kept to one line without wrapping, so longer translations are clipped rather
     * than reflowed.
     */
    var lambda_2: @Composable () -> Unit = {
        Text(appString(R.string.auto_l10n_3e3d59a25863), softWrap = false, maxLines = 1)
    }

    var lambda_3: @Composable () -> Unit = {
        Text(appString(R.string.auto_l10n_0ba85ebd8a68), fontSize = 12.sp, maxLines = 1)
    }

    /**
     * A null contentDescription leaves the badge out of accessibility output, and
     * Color.Unspecified keeps the drawable's own colors untinted.
     */
    var lambda_4: @Composable () -> Unit = {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_verified),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }

    /**
     * These three slots take no receiver, unlike lambda_8 and lambda_9 below, which need a
     * RowScope.
     */
    var lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(257899021, false, `ComposableSingletons$LoginScreenV3Kt$10`.INSTANCE)
            as Function2<Composer, Int, Unit>

    var lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(38118414, false, `ComposableSingletons$LoginScreenV3Kt$11`.INSTANCE)
            as Function2<Composer, Int, Unit>

    var lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-181662193, false, `ComposableSingletons$LoginScreenV3Kt$12`.INSTANCE)
            as Function2<Composer, Int, Unit>

    var lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(454463155, false, `ComposableSingletons$LoginScreenV3Kt$13`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    var lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(651557593, false, `ComposableSingletons$LoginScreenV3Kt$14`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    var lambda_10: @Composable RowScope.() -> Unit = {
        Text(appString(R.string.cancel), color = Color(0xFF6B7280), fontSize = 14.sp)
    }

    /**
     * This label is the only one read through stringResource, while every other label uses
     * appString.
     */
    var lambda_11: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.auth_register_btn),
            color = GoldAccent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }

    var lambda_12: @Composable RowScope.() -> Unit = {
        Text(
            appString(R.string.auto_l10n_1c5dfb22c6cd),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.3.sp
        )
    }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    var lambda_13: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = appString(R.string.back),
            tint = Color(0xFF111827)
        )
    }

    /**
     * Uses the default Text styling, with no size, weight or color override.
     */
    var lambda_14: @Composable RowScope.() -> Unit = {
        Text(appString(R.string.auto_l10n_abea284de118))
    }
}
