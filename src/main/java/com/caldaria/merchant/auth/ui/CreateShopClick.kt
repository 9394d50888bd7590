package com.caldaria.merchant.auth.ui

/**
 * Adapts the create-shop callback to a click handler that takes no arguments.
 */
private class CreateShopClick(
    private val onCreateShop: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCreateShop()
    }
}
