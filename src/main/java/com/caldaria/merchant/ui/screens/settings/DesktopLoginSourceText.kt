/*
 * Shows which server the desktop login request came from, in secondary colour at 13sp.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
internal fun DesktopLoginSourceText(payload: DesktopLoginQrPayload, colors: AppColors) {
    Text(appString(R.string.desktop_login_source, payload.serverOrigin.removePrefix("https://")), modifier = Modifier.padding(12.dp), color = colors.textSecondary, fontSize = 13.sp)
}
