/*
 * Draws one option of the language selector as a centered row whose colors and font weight depend
 * on whether the shared language state holds KAZAKH. The state is read through a delegate, so a
 * change to it recomposes the row and switches every highlight at once. No click handling happens
 * here.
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.appString

/**
 * Визуальное содержимое опции казахского языка в сегментированной шкале языка:
 * цвет primary и галочка при активном состоянии, textSecondary при неактивном.
 * Цвета берутся из [AppColors].
 */
@Composable
internal fun LanguageOptionContent(
    colors: AppColors,
    currentLanguageState: State<AppLanguage>
) {
    // Reading through `by` makes the current value a composition dependency. Because the caller
    // passes the State object instead of a plain value, the read happens inside this composable.
    val currentLanguage by currentLanguageState
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both labels change color together. Only the second one also changes weight, between
        // SemiBold and Normal, while this first one stays Bold in both states.
        Text(
            appString(R.string.auto_l10n_3d4edff07989),
            color = if (currentLanguage == AppLanguage.KAZAKH) colors.primary else colors.textSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.settings_lang_kazakh),
            color = if (currentLanguage == AppLanguage.KAZAKH) colors.primary else colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (currentLanguage == AppLanguage.KAZAKH) FontWeight.SemiBold else FontWeight.Normal
        )
        // The check mark and its spacer are added only in the active case. This makes the row 18
        // dp wider when Kazakh is selected: a 4 dp gap plus the 14 dp icon.
        if (currentLanguage == AppLanguage.KAZAKH) {
            Spacer(Modifier.width(4.dp))
            // contentDescription is null, so accessibility services treat the icon as decorative.
            // Selection is shown only by color, weight and this mark.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.primary
            )
        }
    }
}
