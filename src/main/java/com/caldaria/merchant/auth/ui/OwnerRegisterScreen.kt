/*
 * Owner registration form: remembered holders back the inputs and the error, PhoneCodeFields
 * receives sendRegisterCode as its send callback, and submit first asks
 * SignInValidation.ownerRegistrationError, which yields null or a message, before calling
 * registerAsOwner. An effect keyed on registerState navigates on Success and copies the message on
 * Error. RegisterScreenV2 shows the same screen with its default view model.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.navigation.compose.hiltViewModel

/** 老板注册：注册账号并创建店铺，成功后进入主页 */
@Composable
fun OwnerRegisterScreen(
    onBack: () -> Unit,
    onNavigateToMain: () -> Unit,
    viewModel: RegisterViewModel = hiltViewModel()
) {
    val registerState by viewModel.registerState.collectAsState()
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val realName = remember { mutableStateOf("") }
    val shopName = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val referralCode = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    // Runs once per distinct state; Loading and other states only affect the button's loading
    // flag.
    LaunchedEffect(registerState) {
        when (val state = registerState) {
            is RegisterState.Success -> onNavigateToMain()
            is RegisterState.Error -> errorMessage.value = state.message
            else -> Unit
        }
    }

    SignInPage(title = "老板注册", onBack = onBack) {
        PhoneCodeFields(phone, code, errorMessage, viewModel::sendRegisterCode)
        SignInField(email, "邮箱（选填）", KeyboardType.Email)
        SignInField(password, "密码", password = true)
        SignInField(confirmPassword, "确认密码", password = true)
        SignInField(realName, "真实姓名")
        SignInField(shopName, "店铺名称")
        SignInField(address, "店铺地址（选填）")
        SignInField(referralCode, "推荐码（选填）")
        SignInError(errorMessage.value)
        SignInSubmitButton("注册并创建店铺", loading = registerState is RegisterState.Loading) {
            // Only six fields are validated; email, address and referral code are optional and go
            // through unchecked.
            val error = SignInValidation.ownerRegistrationError(
                phone.value, code.value, password.value, confirmPassword.value, realName.value, shopName.value
            )
            if (error != null) {
                errorMessage.value = error
            } else {
                // Clears an earlier message before the request so it does not linger while
                // loading.
                errorMessage.value = ""
                // Validation saw the raw values, but the request is normalised: the phone keeps
                // digits only, so "123 4567 8901" becomes "12345678901"; a blank address becomes
                // null; email and names are trimmed; password and referral code go as typed.
                viewModel.registerAsOwner(
                    email = email.value.trim(),
                    password = password.value,
                    realName = realName.value.trim(),
                    shopName = shopName.value.trim(),
                    phone = phone.value.filter { it.isDigit() },
                    shopAddress = address.value.trim().ifEmpty { null },
                    referralCode = referralCode.value,
                    verifyCode = code.value.trim()
                )
            }
        }
    }
}

/** 通用注册入口（"register" 路由）：与老板注册同一流程 */
@Composable
fun RegisterScreenV2(onNavigateToMain: () -> Unit, onBack: () -> Unit) {
    OwnerRegisterScreen(onBack = onBack, onNavigateToMain = onNavigateToMain)
}
