package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.data.api.ApiAuthService

/**
 * 微信首次登录：绑定已有账号（邮箱/手机号 + 密码）或用微信资料新建账号。
 */
@Composable
internal fun WeChatSetupDialog(
    wechatInfo: ApiAuthService.WeChatInfo,
    onBindExisting: (String, String) -> Unit,
    onCreateNew: (String?) -> Unit,
    onDismiss: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val selectedOption = remember { mutableStateOf<SetupOption?>(null) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf(wechatInfo.nickname.orEmpty()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("完成微信登录") },
        text = {
            Column {
                Text("微信用户：${wechatInfo.nickname ?: wechatInfo.openId}")
                Row(Modifier.fillMaxWidth()) {
                    SetupOptionButton("绑定已有账号", selectedOption.value == SetupOption.BIND_EXISTING, BindExistingOptionClick(selectedOption))
                    SetupOptionButton("创建新账号", selectedOption.value == SetupOption.CREATE_NEW, CreateNewOptionClick(selectedOption))
                }
                AnimatedVisibility(visible = selectedOption.value == SetupOption.BIND_EXISTING) {
                    CredentialsFormContent(email, focusManager, password, onBindExisting)
                }
                AnimatedVisibility(visible = selectedOption.value == SetupOption.CREATE_NEW) {
                    AnimatedSetupFormContent(displayName, focusManager, onCreateNew)(this)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = SetupSubmitAction(onBindExisting, onCreateNew, selectedOption, email, password, displayName),
                enabled = selectedOption.value != null,
                colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

@Composable
private fun SetupOptionButton(text: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text,
            color = if (selected) TealPrimary else Color.Gray,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
