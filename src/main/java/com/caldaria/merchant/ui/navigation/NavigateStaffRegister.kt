/*
 * Callback object that pushes the staff_register route onto the nav controller's back stack,
 * keeping the current screen beneath it.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
                 * 跳转员工注册流
                 */
                class NavigateStaffRegister(private val navController: NavHostController) : () -> Unit {
                    override fun invoke() {
                        navController.navigate("staff_register")
                    }
                }
