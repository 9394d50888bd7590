/*
 * Builds the account part of settings as a column of cards: a terminal-devices entry, WeChat
 * binding, password management and an account deletion entry. The caller owns every MutableState
 * flag and the coroutine scope. The callbacks here launch network calls in that scope and write
 * results back into those flags. Bind, unbind and set-password from the WeChat card share one
 * loading flag, which is raised before each call and lowered after it, and each shows a short
 * toast with the outcome. The deletion entry only raises the dialog flag.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.ui.navigation.Screen
import com.caldaria.merchant.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state values are read during composition, so any write to these flags recomposes the cards
 * with the new values.
 */
@Composable
internal fun SettingsAccountSection(
    weChatAuthService: WeChatAuthService,
    colors: AppColors,
    navController: NavController,
    isWeChatBound: MutableState<Boolean>,
    hasPassword: MutableState<Boolean>,
    isWeChatLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    authService: ApiAuthService,
    context: Context,
    currentUser: State<User?>,
    authRepository: AuthRepository,
    showDeleteAccountDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SettingsToolEntryCard(
            title = stringResource(R.string.governance_devices),
            subtitle = stringResource(R.string.governance_devices_subtitle),
            iconRes = R.drawable.heji_settings_security,
            onOpen = {
                navController.navigate(Screen.TerminalDevices.route) {
                    // If the devices screen is already on top of the back stack, a repeat tap
                    // reuses it instead of stacking a second copy.
                    launchSingleTop = true
                }
            }
        )
        // 微信绑定
        SettingsWeChatCard(
            isWeChatBound = isWeChatBound.value,
            hasPassword = hasPassword.value,
            isLoading = isWeChatLoading.value,
            onBindWeChat = { code ->
                scope.launch {
                    // All three WeChat-card actions share this flag, so during any of them the
                    // card receives isLoading true.
                    isWeChatLoading.value = true
                    val bindResult = authService.bindWeChat(code)
                    isWeChatLoading.value = false
                    if (bindResult.isSuccess) {
                        // The bound state changes only after the server reports success; on
                        // failure it keeps its previous value.
                        isWeChatBound.value = true
                        Toast.makeText(context, context.getString(R.string.msg_wechat_bound), Toast.LENGTH_SHORT).show()
                    } else {
                        // A failure with no message still formats the string, with an empty
                        // argument.
                        Toast.makeText(context, context.getString(R.string.msg_wechat_bind_failed, bindResult.exceptionOrNull()?.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onUnbindWeChat = {
                scope.launch {
                    isWeChatLoading.value = true
                    val unbindResult = authService.unbindWeChat()
                    isWeChatLoading.value = false
                    if (unbindResult.isSuccess) {
                        // Cleared only on success, mirroring the bind path.
                        isWeChatBound.value = false
                        Toast.makeText(context, context.getString(R.string.msg_wechat_unbound), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.getString(R.string.msg_unbind_failed, unbindResult.exceptionOrNull()?.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onSetPassword = { newPassword ->
                scope.launch {
                    // This is the WeChat card's own password path. Unlike the password card's
                    // callback, which goes through the setPassword helper, it raises the shared
                    // WeChat loading flag and shows its own toast.
                    isWeChatLoading.value = true
                    val pwdResult = authService.setPassword(newPassword)
                    isWeChatLoading.value = false
                    if (pwdResult.isSuccess) {
                        // The flag is shared with the password card below, so a success here also
                        // changes what that card receives.
                        hasPassword.value = true
                        Toast.makeText(context, context.getString(R.string.msg_password_set), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.getString(R.string.msg_set_password_failed, pwdResult.exceptionOrNull()?.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                }
            },
            weChatAuthService = weChatAuthService
        )

        HorizontalDivider(color = colors.divider)

        // 密码设置
        SettingsPasswordCard(
            hasPassword = hasPassword.value,
            email = currentUser.value?.email ?: "",
            onSendEmailResetCode = { email -> sendEmailResetCode(email, authRepository) },
            onResetPasswordByEmail = { email, code, newPassword -> resetPasswordByEmail(email, code, newPassword, authRepository) },
            onChangePassword = { currentPassword, newPassword -> changePassword(currentPassword, newPassword, authRepository) },
            // hasPassword turns true only on success, which moves the card from initial setup to
            // change mode.
            onSetPassword = { newPassword -> setPassword(newPassword, authService, hasPassword) },
        )

        HorizontalDivider(color = colors.divider)

        // 账号注销
        SettingsToolEntryCard(
            title = stringResource(R.string.account_delete_title),
            subtitle = stringResource(R.string.account_delete_subtitle),
            iconRes = R.drawable.heji_settings_security,
            destructive = true,
            onOpen = remember { { showDeleteAccountDialog.value = true } }
        )
    }
}
