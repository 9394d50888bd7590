package com.caldaria.merchant.auth.ui

/**
 * 店铺设置选项：绑定已有店铺 或 新建店铺
 */
enum class SetupOption {
    /**
     * Two choices here; ShopSetupOption is a separate three-value enum.
     */
    BIND_EXISTING, // 绑定已有店铺
    CREATE_NEW     // 新建店铺
}
