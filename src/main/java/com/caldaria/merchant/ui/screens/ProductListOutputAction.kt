/*
 * Lists the two output actions for a product list: PRINT and SHARE_WECHAT.
 */
package com.caldaria.merchant.ui.screens

internal enum class ProductListOutputAction {
    PRINT,
    SHARE_WECHAT
}
