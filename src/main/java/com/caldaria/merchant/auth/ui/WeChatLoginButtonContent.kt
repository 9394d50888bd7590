/*
 * Lays out the WeChat button's content: a 22dp icon, a 10dp gap, then a medium-weight 15sp label
 * in the same color as the icon.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/** Content of the WeChat login outlined button. */
internal object WeChatLoginButtonContent {
    /**
     * The RowScope receiver means this runs inside the button's row, which places the icon, spacer
     * and text left to right.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(painterResource(id = R.drawable.ic_wechat), null,
            modifier = Modifier.size(22.dp), tint = Color(0xFF07C160));  Spacer(Modifier.width(10.dp));
        // Uses the same color literal as the icon so the glyph and the label match.
        Text(appString(R.string.auto_l10n_e2537363335a), color = Color(0xFF07C160), fontSize = 15.sp, fontWeight = FontWeight.Medium) }
}
