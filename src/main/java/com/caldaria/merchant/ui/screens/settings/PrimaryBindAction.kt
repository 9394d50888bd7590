/*
 * Function object that starts WeChat binding by passing its context, auth service and onBindWeChat
 * callback to initiateWeChatBind.
 */
package com.caldaria.merchant.ui.screens.settings

internal class PrimaryBindAction(
    private val context: android.content.Context,
    private val weChatAuthService: com.caldaria.merchant.auth.service.WeChatAuthService,
    private val onBindWeChat: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        initiateWeChatBind(context, weChatAuthService, onBindWeChat)
    }
}
