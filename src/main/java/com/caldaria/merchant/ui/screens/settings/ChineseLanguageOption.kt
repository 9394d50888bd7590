/*
 * Renders one row of a language picker with a bold label and a smaller descriptive label. When the
 * current language is Chinese, both labels use the primary color and a check icon follows them;
 * otherwise both use the secondary text color. Because currentLanguage.value is read during
 * composition, a change to that state recomposes the row.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.AppLanguage

/**
 * Implements a composable function type, so an instance can fill any slot that takes a composable
 * lambda; the colors and the language state are fixed at construction.
 */
internal class ChineseLanguageOption(
    private val colors: AppColors,
    private val currentLanguage: State<AppLanguage>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // This label's size and weight stay fixed, and only its color follows the selection.
            Text(stringResource(R.string.lang_zh), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = if (currentLanguage.value == AppLanguage.CHINESE) colors.primary else colors.textSecondary)
            Spacer(Modifier.width(6.dp))
            // Unlike the first label, this one also changes weight: SemiBold when Chinese is
            // selected and Normal otherwise.
            Text(stringResource(R.string.settings_lang_chinese),
                fontSize = 13.sp,
                fontWeight = if (currentLanguage.value == AppLanguage.CHINESE) FontWeight.SemiBold else FontWeight.Normal,
                color = if (currentLanguage.value == AppLanguage.CHINESE) colors.primary else colors.textSecondary
            )
            // The spacer sits inside the branch, so an unselected row has no trailing gap.
            if (currentLanguage.value == AppLanguage.CHINESE) {
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.primary)            }
        }
    }
}
