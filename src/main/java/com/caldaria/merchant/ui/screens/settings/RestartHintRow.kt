/*
 * Shows a warning-tinted hint next to a button that reapplies the language configuration and
 * recreates the screen. The row lays out an icon, a hint text that takes the leftover width, and
 * the button. A click goes to restartAppButtonAction, which first calls
 * LanguageManager.updateConfiguration and then recreates the Activity only if the passed context
 * is one. With a non-Activity context, the configuration is updated but nothing is recreated.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Подсказка под сегментированной шкалой языка и кнопка, которая применяет
 * конфигурацию языка и пересоздаёт Activity.
 */
@Composable
internal fun RestartHintRow(
    colors: AppColors,
    context: Context
) {
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is tinted with colors.warning, the same color used for the button's container
        // below.
        Icon(
            painter = hejiPainter(R.drawable.heji_settings_about),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.warning
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the hint all the width left after the fixed icon, the spacers and the
        // button. Long text therefore wraps instead of pushing the button out of the row.
        Text(
            text = stringResource(R.string.settings_lang_restart_hint),
            modifier = Modifier.weight(1f),
            color = colors.textSecondary,
            fontSize = 11.sp
        )
        Spacer(Modifier.width(6.dp))
        // The click lambda captures the context passed in. Recreating the Activity rebuilds its
        // UI, so state held only in plain remember is lost after the tap.
        Button(
            onClick = {
                restartAppButtonAction(context)
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.warning),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // The label color comes from MaterialTheme.colorScheme.onPrimary, not from AppColors.
            // Its contrast against the warning container therefore depends on the Material color
            // scheme.
            Text(
                text = stringResource(R.string.settings_lang_reset_button),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
