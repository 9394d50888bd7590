/*
 * Maps each shop role to its drawable. The when has no else branch, so a new ShopRole value needs
 * its own branch here.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopRole

fun ShopRole.roleIconRes(): Int = when (this) {
    ShopRole.OWNER -> R.drawable.heji_role_owner
    ShopRole.MANAGER -> R.drawable.heji_role_manager
    ShopRole.STAFF -> R.drawable.heji_role_staff
    ShopRole.DELIVERY -> R.drawable.heji_role_delivery
    ShopRole.WAREHOUSE -> R.drawable.heji_role_staff   // 仓管使用员工图标
}
