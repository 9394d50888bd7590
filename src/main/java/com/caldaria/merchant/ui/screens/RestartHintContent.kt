/*
 * Shows a one-row hint that a language change needs a restart, with a button that relaunches the
 * app. The button gets the app's own launch intent from the package manager. If that intent names
 * a component, the button starts it as a fresh task, which rebuilds the activity stack.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun RestartHintContent(colors: AppColors, context: Context) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative: a null contentDescription lets accessibility services skip it,
        // because the text beside it carries the message.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.warning
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text all the width left after the icon, spacers and button, so a
        // long translation wraps instead of pushing the button out.
        Text(
            text = stringResource(R.string.settings_lang_restart_hint),
            color = colors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = {
                // Relaunch the app's main activity so the new language is applied
                val packageManager = context.packageManager
                val intent = packageManager.getLaunchIntentForPackage(context.packageName)
                val componentName = intent?.component
                if (componentName != null) {
                    // makeRestartActivityTask sets the new-task and clear-task flags, so the
                    // current activities are finished before the launcher activity starts. With no
                    // launch intent or component, the tap does nothing.
                    context.startActivity(Intent.makeRestartActivityTask(componentName))
                }
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.warning),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) { Text(text = stringResource(R.string.settings_lang_restart), fontSize = 11.sp) }
    }
}
