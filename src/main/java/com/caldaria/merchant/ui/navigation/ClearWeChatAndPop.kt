/*
 * Back-navigation callback that first tells the auth repository to clear its pending WeChat info,
 * then pops the navigation back stack, so it can be passed anywhere a no-argument action is
 * expected.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController
import com.caldaria.merchant.auth.data.AuthRepository

/**
                 * 清除 pendingWechatInfo 并返回上一页
                 */
                class ClearWeChatAndPop(
                    private val authRepository: AuthRepository,
                    private val navController: NavHostController
                ) : () -> Unit {
                    override fun invoke() {
                        // 清除 pendingWechatInfo
                        authRepository.clearPendingWeChatInfo()
                        // Runs only after the clear; the Boolean result of popBackStack is
                        // ignored.
                        navController.popBackStack()
                    }
                }
