package com.caldaria.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambda 单例缓存。 */
internal val adaptiveContainersLambda1 = composableLambdaInstance(
    key = 498_356_668,
    tracked = false,
) @Composable { }
