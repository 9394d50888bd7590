/*
 * Callback object that pushes the owner_register route onto the nav controller's back stack,
 * keeping the current screen beneath it.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
                 * 跳转老板注册流
                 */
                class NavigateOwnerRegister(private val navController: NavHostController) : () -> Unit {
                    override fun invoke() {
                        navController.navigate("owner_register")
                    }
                }
