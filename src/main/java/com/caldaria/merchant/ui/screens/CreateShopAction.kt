/*
 * Passes a shop name straight to the view model's createShop, as a (String) -> Unit callback.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

/**
 * Lambda类：处理创建商店函数。
 */
class CreateShopAction(private val viewModel: StaffManagementViewModel) : (String) -> Unit {
    override fun invoke(shopName: String) {
        viewModel.createShop(shopName)
    }
}
