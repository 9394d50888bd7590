package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * 登录后尚无店铺：创建店铺、凭邀请码申请加入，或（微信用户）绑定已有邮箱账号。
 * 创建成功或绑定后进入主页；加入申请提交后留在本页显示结果并交给 onJoinRequested。
 */
@Composable
fun ShopSetupScreen(
    onBack: () -> Unit,
    onJoinRequested: (String) -> Unit,
    onShopCreated: () -> Unit,
    onSkip: () -> Unit,
    viewModel: ShopSetupViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val option = remember { mutableStateOf(ShopSetupOption.CREATE) }
    val shopName = remember { mutableStateOf("") }
    val realName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    LaunchedEffect(uiState) {
        uiState.errorMessage?.let { errorMessage.value = it }
        if (uiState.isSuccess) {
            when (option.value) {
                ShopSetupOption.JOIN -> onJoinRequested(uiState.successMessage.orEmpty())
                else -> onShopCreated()
            }
        }
    }

    SignInPage(title = "设置店铺", onBack = onBack) {
        Row(Modifier.fillMaxWidth()) {
            ShopSetupTab("创建店铺", option, ShopSetupOption.CREATE, errorMessage)
            ShopSetupTab("加入店铺", option, ShopSetupOption.JOIN, errorMessage)
            ShopSetupTab("绑定账号", option, ShopSetupOption.BIND_EMAIL, errorMessage)
        }
        when (option.value) {
            ShopSetupOption.CREATE -> {
                SignInField(shopName, "店铺名称")
                SignInField(realName, "真实姓名")
                SignInField(phone, "手机号", KeyboardType.Phone)
                SignInField(address, "店铺地址")
                SignInError(errorMessage.value)
                SignInSubmitButton("确认创建", uiState.isLoading) {
                    if (shopName.value.isBlank()) {
                        errorMessage.value = "请输入店铺名称"
                    } else {
                        viewModel.createShop(
                            shopName.value.trim(),
                            realName.value.trim().ifEmpty { null },
                            phone.value.trim().ifEmpty { null },
                            address.value.trim()
                        )
                    }
                }
            }
            ShopSetupOption.JOIN -> {
                SignInField(inviteCode, "店铺邀请码")
                uiState.successMessage?.let { Text(it, color = TealPrimary) }
                SignInError(errorMessage.value)
                SignInSubmitButton("申请加入", uiState.isLoading) {
                    val error = SignInValidation.inviteCodeError(inviteCode.value)
                    if (error != null) errorMessage.value = error else viewModel.validateAndJoinShop(inviteCode.value.trim())
                }
            }
            ShopSetupOption.BIND_EMAIL -> {
                SignInField(email, "邮箱或手机号", KeyboardType.Email)
                SignInField(password, "密码", password = true)
                SignInError(errorMessage.value)
                SignInSubmitButton("绑定并登录", uiState.isLoading) {
                    if (email.value.isBlank() || password.value.isEmpty()) {
                        errorMessage.value = "请输入账号和密码"
                    } else {
                        viewModel.bindEmailAccount(email.value.trim(), password.value)
                    }
                }
            }
        }
        TextButton(onClick = onSkip) { Text("暂不设置，先进入", color = Color(0xFF6B7280)) }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ShopSetupTab(
    text: String,
    selected: androidx.compose.runtime.MutableState<ShopSetupOption>,
    value: ShopSetupOption,
    errorMessage: androidx.compose.runtime.MutableState<String>
) {
    TextButton(
        onClick = {
            setSelectedOption(selected, value)
            errorMessage.value = ""
        },
        modifier = Modifier.weight(1f)
    ) {
        val isSelected = selected.value == value
        Text(
            text,
            color = if (isSelected) TealPrimary else Color.Gray,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
