package com.caldaria.merchant.ui.screens.settings

import androidx.navigation.NavController

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class PopBackAction(private val navController: NavController?) : Lambda<Unit>(0),
    Function0<Unit> {
    override fun invoke() {
        // With no NavController supplied, a click does nothing.
        navController?.popBackStack()
    }
}
