/*
 * Token callback that ignores its argument and returns Unit.
 */
package com.caldaria.merchant.auth.ui

internal object OwnerRegisterScreenNoOp : (String) -> Unit {
    override fun invoke(token: String) = Unit
}
