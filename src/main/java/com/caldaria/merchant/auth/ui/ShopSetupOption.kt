/*
 * Holds no data or behaviour, so only the constant names tell the choices apart.
 */
package com.caldaria.merchant.auth.ui

/**
 * 店铺设置步骤选项
 */
enum class ShopSetupOption {
    CREATE,
    JOIN,
    BIND_EMAIL
}
