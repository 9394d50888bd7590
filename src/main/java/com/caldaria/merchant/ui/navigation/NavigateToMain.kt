/*
 * Opens the main route after registration and removes every back stack entry up to and including
 * login.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
         * 注册成功后跳转主页面，清除所有登录注册页面
         */
        class NavigateToMain(private val navController: NavHostController) : () -> Unit {
            override fun invoke() {
                navController.navigate("main") {
                    // With inclusive = true, login itself is also removed; if login is not on the
                    // stack, nothing is popped.
                    popUpTo("login") { inclusive = true }
                }
            }
        }
