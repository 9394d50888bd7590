/*
 * Draws the cloud sync card: a title, a status line that depends on whether the API is configured,
 * the latest sync or pull result, and two full-width buttons. All state lives in MutableState
 * holders owned by the caller, so this code only reads them and hands them on. The sync and pull
 * buttons pass the same holders, scope and dialog state to SyncDataAction and PullDataAction as
 * click handlers. Because isSyncing, isPulling and syncResult are read during composition, any
 * write to them redraws the labels, the result line and the enabled state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope

/**
 * 云端同步卡内容：标题、配置状态说明、同步结果，以及同步/拉取两个按钮。
 */
internal object SettingsCloudSyncContent {
    /**
     * Declared as a ColumnScope extension inside an object, so callers must bring it into scope
     * and invoke it from within a Column.
     */
    @Composable
    fun ColumnScope.Render(
        colors: com.caldaria.merchant.ui.theme.AppColors,
        syncResult: MutableState<String?>,
        isSyncing: MutableState<Boolean>,
        isPulling: MutableState<Boolean>,
        scope: CoroutineScope,
        showDialog: MutableState<Boolean>,
        dialogMessage: MutableState<String>,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.settings_cloud_sync), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // Configured shows one status string in the secondary text color; unconfigured shows a
            // different string in the error color, both chosen by the same check.
            Text(
                if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) appString(R.string.auto_l10n_f40643294983) else appString(R.string.auto_l10n_e1e85399d723),
                color = if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) colors.textSecondary else colors.error,
                fontSize = 13.sp,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // While syncResult is null no line is drawn; otherwise the text appears above the
            // buttons with 12dp of bottom padding.
            syncResult.value?.let {
                Text(it, color = colors.secondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons share this flag, so a running sync also disables pull and vice
                // versa; e.g. isSyncing true with the API configured still gives canOperate false.
                val canOperate = !isSyncing.value && !isPulling.value && com.caldaria.merchant.data.api.ApiConfig.isConfigured()

                // A new SyncDataAction is created on each recomposition and used directly as the
                // onClick lambda.
                Button(
                    onClick = SyncDataAction(scope, isSyncing, syncResult, showDialog, dialogMessage),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canOperate,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.successBg, contentColor = colors.success),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                ) {
                    // Label priority: the in-progress text while syncing, else the normal sync
                    // label when configured, else the not-configured label that the pull button
                    // also uses.
                    Text(
                        if (isSyncing.value) appString(R.string.auto_l10n_dbacc4275e9d)
                        else if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) appString(R.string.auto_l10n_643ef435f85b)
                        else appString(R.string.auto_l10n_5aaeb0ab65d3),
                    )
                }

                // Same enabled rule as the sync button, but its label and click handler are driven
                // by isPulling instead of isSyncing.
                OutlinedButton(
                    onClick = PullDataAction(scope, isPulling, syncResult, showDialog, dialogMessage),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canOperate,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary),
                    border = BorderStroke(1.dp, colors.inputBorder),
                ) {
                    Text(
                        if (isPulling.value) appString(R.string.auto_l10n_0a5e8972209f)
                        else if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) appString(R.string.auto_l10n_af6966d5d35d)
                        else appString(R.string.auto_l10n_5aaeb0ab65d3),
                    )
                }
            }
        }
    }
}
