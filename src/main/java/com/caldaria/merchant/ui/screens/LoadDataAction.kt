/*
 * Starts a data reload on the view model, for use as a no-argument callback.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

/**
 * Lambda类：处理加载数据函数。
 */
class LoadDataAction(private val viewModel: StaffManagementViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadData()
    }
}
