/*
 * Draws the Uyghur option as a centered row of two labels that switch to the primary color when
 * the observed language is Uyghur and use the secondary text color otherwise. A check mark is
 * added only for the active language. Reading state.value inside invoke makes Compose recompose
 * the row each time the selected language changes.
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
import com.caldaria.merchant.utils.appString

internal class UyghurLanguageRowContent(
    private val colors: AppColors,
    private val state: State<AppLanguage>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This label is 16sp and bold in every state; its color alone marks the selection.
            Text(
                appString(R.string.auto_l10n_818c5462da65),
                color = if (state.value == AppLanguage.UYGHUR) colors.primary else colors.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(6.dp))
            // The smaller 13sp label changes both color and weight: SemiBold and primary for
            // Uyghur, otherwise Normal and secondary, as when state is MONGOLIAN.
            Text(
                stringResource(R.string.settings_lang_uyghur),
                color = if (state.value == AppLanguage.UYGHUR) colors.primary else colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = if (state.value == AppLanguage.UYGHUR) FontWeight.SemiBold else FontWeight.Normal
            )
            // The spacer and check icon exist only for the active language, so the selected row
            // grows by 4dp plus 14dp, 18dp in all.
            if (state.value == AppLanguage.UYGHUR) {
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.primary
                )
            }
        }
    }
}
