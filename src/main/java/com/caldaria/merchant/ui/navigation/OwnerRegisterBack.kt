/*
 * Back callback for the owner registration screen that pops one entry off the nav controller's
 * back stack, clearing no stored state.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
                 * 返回上一页
                 */
                class OwnerRegisterBack(private val navController: NavHostController) : () -> Unit {
                    override fun invoke() {
                        navController.popBackStack()
                    }
                }
