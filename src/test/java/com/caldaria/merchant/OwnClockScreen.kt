package com.caldaria.merchant

import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.robolectric.Robolectric

/**
 * Shows [content] in a new activity on the main thread, as the app does, except that endless
 * animations (spinners) wait instead of asking for frames for ever; returns the activity.
 */
fun openOnOwnClock(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val noEndlessAnimations = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }
    // This test's own main-thread clock: Robolectric gives each test a new Choreographer.
    val context = Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()) + noEndlessAnimations
    val recomposer = Recomposer(context)
    CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
    activity.setContent(recomposer) { CaldaRiaTheme { content() } }
    AppScreen.settle(1)
    return activity
}
