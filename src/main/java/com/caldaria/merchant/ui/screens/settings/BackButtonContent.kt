/*
 * Shows an IconButton that pops the navigation back stack through PopBackAction when clicked, with
 * its inner content taken from a shared singleton composable lambda. The content property holds
 * the composable body, and invoke passes the composer and change flags straight to it.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavController

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class BackButtonContent(private val navController: NavController?) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    /**
     * The NavController is captured when this object is built, so a null controller gives a button
     * that does nothing when clicked.
     */
    private val content: @Composable () -> Unit = {
        androidx.compose.material3.IconButton(
            onClick = PopBackAction(navController),
            content = `ComposableSingletons$FeedbackScreenKt`.`lambda-1`,
        )
    }

    // A composable lambda is compiled to a function taking the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
