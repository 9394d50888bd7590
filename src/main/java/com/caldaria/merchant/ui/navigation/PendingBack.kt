/*
 * Back callback that pops one entry off the nav controller's back stack, with no other side
 * effects.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
                 * 返回上一页
                 */
                class PendingBack(private val navController: NavHostController) : () -> Unit {
                    override fun invoke() {
                        navController.popBackStack()
                    }
                }
