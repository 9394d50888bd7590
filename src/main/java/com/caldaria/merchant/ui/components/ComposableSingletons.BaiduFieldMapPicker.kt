package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda1 = composableLambdaInstance(
    key = 443_295_413,
    tracked = false,
) @Composable {     Icon(
    painter = hejiPainter(R.drawable.heji_utility_back),
    contentDescription = appString(R.string.cancel),
    modifier = Modifier.size(30.dp),
    tint = Color.Unspecified
)
}

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda2 = composableLambdaInstance(
    key = -9_847_467,
    tracked = false,
) @Composable { _: RowScope ->         Text(appString(R.string.confirm), color = PickerGreen, fontWeight = FontWeight.Bold)
}

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda3 = composableLambdaInstance(
    key = 169_454_293,
    tracked = false,
) @Composable {                 Icon(
    painter = hejiPainter(R.drawable.heji_utility_location),
    contentDescription = appString(R.string.auto_l10n_e4b9b3ab3d25),
    modifier = Modifier.padding(6.dp),
    tint = Color.Unspecified
)
}

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda4 = composableLambdaInstance(
    key = -556_455_937,
    tracked = false,
) @Composable { _: RowScope ->                         Text(appString(R.string.auto_l10n_64ce1bf15aba), color = PickerDeep, fontSize = 10.sp, fontWeight = FontWeight.Bold)
}

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda5 = composableLambdaInstance(
    key = 481_610_478,
    tracked = false,
) @Composable {                         Text(
    appString(R.string.auto_l10n_c483f8a9e370),
    fontSize = 12.sp,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1
)
}

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda6 = composableLambdaInstance(
    key = -319_456_883,
    tracked = false,
) @Composable {     Icon(painter = hejiPainter(R.drawable.heji_utility_search), contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
}

/** Lambda 单例缓存。 */
internal val baiduFieldMapPickerLambda7 = composableLambdaInstance(
    key = 864_362_277,
    tracked = false,
) @Composable { _: RowScope ->         Text(appString(R.string.search), fontSize = 12.sp)
}
