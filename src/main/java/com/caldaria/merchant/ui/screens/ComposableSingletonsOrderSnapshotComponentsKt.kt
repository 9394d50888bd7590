/*
 * Keeps four icon lambdas for the order snapshot components as fields of one object. Each is built
 * once on first access and reused afterwards. All are tinted Color.Unspecified, so the drawables
 * keep their own colors.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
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

// compose 编译器生成的单例：订单快照组件中无捕获的常量 lambda
object ComposableSingletonsOrderSnapshotComponentsKt {
    /**
     * Padding comes before size, so the 30 dp icon sits inside an 8 dp border and takes 46 dp
     * across.
     */
    internal val `lambda-1`: @Composable (() -> Unit) = { Icon(painter = hejiPainter(R.drawable.heji_order_paper_voucher), contentDescription = null, modifier = Modifier.padding(8.dp).size(30.dp), tint = Color.Unspecified) }
    internal val `lambda-2`: @Composable (() -> Unit) = { Icon(painter = hejiPainter(R.drawable.heji_utility_close), contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.Unspecified) }
    /**
     * Row content for a create action: a 23 dp save icon, an 8 dp gap, then the bold label looked
     * up through appString.
     */
    internal val `lambda-3`: @Composable (RowScope.() -> Unit) = { Icon(painter = hejiPainter(R.drawable.heji_utility_save), contentDescription = null, modifier = Modifier.size(23.dp), tint = Color.Unspecified); Spacer(Modifier.width(8.dp)); Text(appString(R.string.order_snapshot_create), fontWeight = FontWeight.Bold) }
    /**
     * Unlike lambda-2, this sets no size, so Icon falls back to its own default sizing.
     */
    internal val `lambda-4`: @Composable (() -> Unit) = { Icon(painter = hejiPainter(R.drawable.heji_utility_close), contentDescription = null, tint = Color.Unspecified) }
}
