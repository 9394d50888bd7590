/*
 * Models each stage of a WeChat setup flow as one sealed value. The stages run from idle and
 * loading, through needing setup or shop setup, to success or an error message.
 */
package com.caldaria.merchant.auth.ui

import com.caldaria.merchant.data.api.ApiAuthService

sealed class WeChatSetupState {
    object Idle : WeChatSetupState()
    object Loading : WeChatSetupState()
    data class NeedSetup(val wechatInfo: ApiAuthService.WeChatInfo) : WeChatSetupState()
    data class NeedShopSetup(val hasShop: Boolean) : WeChatSetupState()
    data class Success(val hasShop: Boolean) : WeChatSetupState()
    data class Error(val message: String) : WeChatSetupState()
}
