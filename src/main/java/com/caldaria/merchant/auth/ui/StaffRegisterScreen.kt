package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

/** 员工注册：先校验邀请码，再注册并提交加入申请，之后等待老板审批 */
@Composable
fun StaffRegisterScreen(
    onBack: () -> Unit,
    onNavigateToPendingApproval: (String?) -> Unit,
    viewModel: RegisterViewModel = hiltViewModel()
) {
    val registerState by viewModel.registerState.collectAsState()
    val validation by viewModel.inviteCodeValidation.collectAsState()
    val inviteCode = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val realName = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    LaunchedEffect(registerState) {
        when (val state = registerState) {
            is RegisterState.PendingApproval -> onNavigateToPendingApproval(validation?.shopName)
            is RegisterState.Error -> errorMessage.value = state.message
            else -> Unit
        }
    }

    SignInPage(title = "员工注册", onBack = onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SignInField(inviteCode, "店铺邀请码", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = {
                val error = SignInValidation.inviteCodeError(inviteCode.value)
                if (error != null) errorMessage.value = error else viewModel.validateInviteCode(inviteCode.value.trim())
            }) { Text("验证") }
        }
        validation?.let {
            if (it.isValid) {
                Text("将加入：${it.shopName.orEmpty()}", color = TealPrimary)
            } else {
                Text(it.errorMessage ?: "邀请码无效或已过期", color = Color(0xFFD32F2F))
            }
        }
        PhoneCodeFields(phone, code, errorMessage, viewModel::sendRegisterCode)
        SignInField(password, "密码", password = true)
        SignInField(confirmPassword, "确认密码", password = true)
        SignInField(realName, "真实姓名")
        SignInError(errorMessage.value)
        SignInSubmitButton("注册并申请加入", loading = registerState is RegisterState.Loading) {
            val error = SignInValidation.staffRegistrationError(
                inviteCode.value, phone.value, code.value, password.value, confirmPassword.value, realName.value
            )
            if (error != null) {
                errorMessage.value = error
            } else {
                errorMessage.value = ""
                viewModel.registerAsStaff(
                    email = "",
                    password = password.value,
                    realName = realName.value.trim(),
                    phone = phone.value.filter { it.isDigit() },
                    inviteCode = inviteCode.value.trim().uppercase(),
                    verifyCode = code.value.trim()
                )
            }
        }
    }
}
