package com.caldaria.merchant.ui.components

// Keeps tokens of two or more characters; shorter ones only if they contain a digit.
private object DigitTokenCheck : (String) -> Boolean {
    /**
     * For example, "a" is dropped, while "7" and "kg" are kept.
     */
    override fun invoke(token: String): Boolean {
        return token.length >= 2 || token.any { it.isDigit() }
    }
}
