@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.caldaria.merchant

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * Reads and drives what an activity shows under Robolectric: its window and any dialogs on top,
 * Compose content through its semantics tree and plain views as they are.
 */
@OptIn(ExperimentalComposeUiApi::class)
object AppScreen {
    /**
     * Runs the main looper, moving its clock on 100 ms a round so delays on the main thread come
     * due, and gives background calls (the network) a moment each round.
     */
    fun settle(rounds: Int = 5) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Frames come due only as [settle] moves the looper's clock on: run at once, an endless animation
     * (a spinner, a menu's popup) would post frame after frame within one idle and never return.
     */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * Compose's main dispatcher is static and waits for its own message before it posts another: a
     * message that the last test's looper dropped at its reset leaves it waiting for ever, and no
     * coroutine of the next test's screens resumes. Runs its dispatch once, which clears the wait.
     */
    fun resumeComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
    }

    /** Root views front to back: open dialogs, then the activity's window. */
    fun roots(activity: Activity): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }.reversed() +
            activity.window.decorView

    /** Every text on screen, in order, one entry a text. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        roots(activity).reversed().forEach { root -> collectTexts(root, out) }
        return out
    }

    /** Off for screens a test composes on its own recomposer and clock, which lay out as they step. */
    var layoutBeforeReading = true

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (view is ViewRootForTest) {
            // A layout the window has not run yet (as after a dialog closes) is run first.
            if (layoutBeforeReading) view.measureAndLayoutForTest()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
                node.children.forEach(::walk)
            }
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
            return
        }
        if (view is TextView && view.isShown && view.text.isNotEmpty()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    /** Clicks the first clickable element showing [text] (or containing it), topmost window first. */
    fun click(activity: Activity, text: String) {
        for (root in roots(activity)) {
            val node = composeRoots(root).firstNotNullOfOrNull { findClickable(it.semanticsOwner.unmergedRootSemanticsNode, text) }
            if (node != null) {
                node.config[SemanticsActions.OnClick].action!!.invoke()
                settle()
                return
            }
        }
        throw AssertionError("Nothing clickable shows \"$text\"; the screen shows ${texts(activity)}")
    }

    /** Types [value] into the text field labelled [label] (or whose label contains it). */
    fun type(activity: Activity, label: String, value: String) {
        for (root in roots(activity)) {
            val node = composeRoots(root).firstNotNullOfOrNull {
                findWith(it.semanticsOwner.unmergedRootSemanticsNode, label) { n -> n.config.getOrNull(SemanticsActions.SetText) != null }
            }
            if (node != null) {
                node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
                settle()
                return
            }
        }
        throw AssertionError("No field labelled \"$label\"; the screen shows ${texts(activity)}")
    }

    private fun findClickable(node: SemanticsNode, text: String): SemanticsNode? =
        findWith(node, text) { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun findWith(node: SemanticsNode, text: String, accepts: (SemanticsNode) -> Boolean): SemanticsNode? {
        val shows = node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true
        if (shows) {
            var candidate: SemanticsNode? = node
            while (candidate != null && !accepts(candidate)) candidate = candidate.parent
            if (candidate != null) return candidate
        }
        return node.children.firstNotNullOfOrNull { findWith(it, text, accepts) }
    }

    /** Settles until [text] shows (network calls run on other threads), or fails after [seconds]. */
    fun waitFor(activity: Activity, text: String, seconds: Int = 30) {
        repeat(seconds * 10) {
            settle(1)
            if (texts(activity).any { it.contains(text) }) return
            Thread.sleep(80)
        }
        throw AssertionError("\"$text\" never showed; the screen shows ${texts(activity)}")
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view.also { if (layoutBeforeReading) it.measureAndLayoutForTest() })
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the window and the dialogs over it (centred, on a dimmed background) into a PNG. */
    fun savePng(activity: Activity, file: File) {
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        window.draw(canvas)
        roots(activity).dropLast(1).reversed().forEach { dialog ->
            canvas.drawColor(Color.argb(100, 0, 0, 0))
            canvas.save()
            canvas.translate(((bitmap.width - dialog.width) / 2f).coerceAtLeast(0f), ((bitmap.height - dialog.height) / 2f).coerceAtLeast(0f))
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Under a Compose test rule: runs the main looper, moving its clock on, so delayed main-thread work comes due. */
    fun settle(compose: ComposeTestRule) {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
        }
    }

    /** Under a Compose test rule: settles until [done], or fails after forty seconds naming the latest toast. */
    fun until(compose: ComposeTestRule, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 40_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; toast ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
            settle(compose)
            Thread.sleep(50)
        }
    }
}
