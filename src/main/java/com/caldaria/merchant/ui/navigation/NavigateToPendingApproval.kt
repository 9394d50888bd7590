/*
 * Opens the pending_approval route and trims the back stack down to the login entry.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/**
                 * 跳转待审核页，登录页保留在返回栈中
                 */
                class NavigateToPendingApproval(private val navController: NavHostController) : () -> Unit {
                    override fun invoke() {
                        navController.navigate("pending_approval") {
                            // Because inclusive is false, login stays, so back from the pending
                            // page lands on login while screens opened after it are dropped.
                            popUpTo("login") { inclusive = false }
                        }
                    }
                }
