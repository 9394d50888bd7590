/*
 * Holds prebuilt composable pieces for the delivery task list screen as top-level values, created
 * once when the file's class loads, so every reader gets the same instance. Two are icon lambdas
 * written here, and three are instances of separate classes.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal val lambda1 = ComposableSingletonsDeliveryTaskListScreenKt1()

internal val lambda2 = ComposableSingletonsDeliveryTaskListScreenKt2()

internal val lambda3 = ComposableSingletonsDeliveryTaskListScreenKt3()

/**
 * The add icon is 30 dp, and its content description comes from a string resource, so
 * accessibility services can announce it.
 */
internal val lambda4: @Composable () -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_add),
            contentDescription = appString(R.string.auto_l10n_6b717cac5182),
            modifier = Modifier.size(30.dp),
            // 不着色，保留图标原色
            tint = Color.Unspecified,
        )
    }

/**
 * The delete icon has a null content description, so accessibility services treat it as
 * decorative, and it keeps Icon's default size.
 */
internal val lambda5: @Composable () -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_delete),
            contentDescription = null,
            // 不着色，保留图标原色
            tint = Color.Unspecified,
        )
    }
