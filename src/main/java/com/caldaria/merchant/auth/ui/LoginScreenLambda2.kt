package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/** Label of a login screen text button. */
internal object LoginScreenLambda2 {
    @Composable
    operator fun RowScope.invoke() {
        // GoldAccent matches the logo border gradient in LoginLogoBadge.
        Text(appString(R.string.auto_l10n_8573cd2ae4db), color = GoldAccent,
            fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
