/*
 * Shop creation form: three fields and a local error sit in remembered state, submit requires only
 * a non-blank shop name before calling createShop, and an effect on uiState copies errors in and
 * calls onDone on success.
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

/** 创建店铺（"create_shop" 路由）：成功后 onDone */
@Composable
fun CreateShopScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    viewModel: ShopSetupViewModel = hiltViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val shopName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    // Both local validation and errors copied from uiState write here, so the last write is the
    // one shown.
    val errorMessage = remember { mutableStateOf("") }

    // Reruns on each new uiState; a state carrying both an error and isSuccess sets the message
    // and still calls onDone.
    LaunchedEffect(uiState) {
        uiState.errorMessage?.let { errorMessage.value = it }
        if (uiState.isSuccess) onDone()
    }

    SignInPage(title = "创建店铺", onBack = onBack) {
        SignInField(shopName, "店铺名称")
        SignInField(phone, "联系电话", KeyboardType.Phone)
        SignInField(address, "店铺地址")
        SignInError(errorMessage.value)
        SignInSubmitButton("创建店铺", uiState.isLoading) {
            if (shopName.value.isBlank()) {
                errorMessage.value = "请输入店铺名称"
            } else {
                // A phone of "  " trims to "" and is sent as null, while the address is sent
                // trimmed even when empty.
                viewModel.createShop(
                    shopName = shopName.value.trim(),
                    phone = phone.value.trim().ifEmpty { null },
                    address = address.value.trim()
                )
            }
        }
    }
}
