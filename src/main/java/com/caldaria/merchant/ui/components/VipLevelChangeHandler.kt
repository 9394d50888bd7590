/*
 * Stores each VIP level the user picks into the shared state through writeVipLevel, which the
 * confirm action later reads if VIP is enabled.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.CustomerVipLevel

class VipLevelChangeHandler(private val vipLevelState: MutableState<CustomerVipLevel>) : (CustomerVipLevel) -> Unit {
    override fun invoke(it: CustomerVipLevel) {
        writeVipLevel(vipLevelState, it)
    }
}
