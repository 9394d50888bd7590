/*
 * Opens the main route for the owner flow with the same back stack handling as NavigateToMain,
 * clearing everything through login, inclusive, so back leaves main directly.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
                 * 注册成功后跳转主页（不经待审核）
                 */
                class NavigateToOwnerMain(private val navController: NavHostController) : () -> Unit {
                    override fun invoke() {
                        navController.navigate("main") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                }
