/*
 * Draws one Kazakh row of a language list and shows whether Kazakh is the current language. The
 * row reads currentLanguage.value while composing, so a change to that state restyles both labels
 * and adds or removes the check mark. Selected parts use colors.primary and unselected parts use
 * colors.textSecondary.
 */
package com.caldaria.merchant.ui.screens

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
import com.caldaria.merchant.utils.appString

private class KazakhLanguageOption(
    private val colors: AppColors,
    private val currentLanguage: State<AppLanguage>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first label has a fixed bold 18sp style, and only its color follows the
            // selection.
            Text(
                appString(R.string.auto_l10n_3d4edff07989),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = if (currentLanguage.value == AppLanguage.KAZAKH)
                    colors.primary else colors.textSecondary
            )
            Spacer(Modifier.width(8.dp))
            // When Kazakh is current, this label is SemiBold in primary color. Otherwise it is
            // Normal weight in textSecondary.
            Text(
                stringResource(R.string.settings_lang_kazakh),
                fontSize = 14.sp,
                fontWeight = if (currentLanguage.value == AppLanguage.KAZAKH)
                    FontWeight.SemiBold else FontWeight.Normal,
                color = if (currentLanguage.value == AppLanguage.KAZAKH)
                    colors.primary else colors.textSecondary
            )
            // The spacer and the icon appear together only when Kazakh is selected, so an
            // unselected row has no trailing gap. A null contentDescription leaves the icon
            // without its own accessibility label.
            if (currentLanguage.value == AppLanguage.KAZAKH) {
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.primary
                )
            }
        }
    }
}
