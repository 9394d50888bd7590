package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/** Lambda 单例缓存。 */
internal val automaticAppUpdatePromptLambda1 = composableLambdaInstance(
    key = 1_185_079_179,
    tracked = false,
) @Composable { _: RowScope ->
    Text(appString(R.string.auto_l10n_52b7c8fada92))
}
