/*
 * String callback whose invoke returns Unit and ignores its argument.
 */
package com.caldaria.merchant.ui.screens

class ProfitStatsStringIgnorer9 : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
