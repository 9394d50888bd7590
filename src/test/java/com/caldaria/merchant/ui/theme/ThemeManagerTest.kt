/*
 * Checks through drawn pixels that the dark-mode switch and the brand-colour swatch in settings
 * change the colours the app renders. The test signs in, launches through MainActivityJobs and
 * opens settings. After each click it compares the pixel at the page's left margin with the
 * pageBackground of the expected palette. NATIVE graphics mode lets Robolectric render the views
 * into real pixels.
 */
package com.caldaria.merchant.ui.theme

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.MainActivityJobs
import com.caldaria.merchant.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class ThemeManagerTest : MainActivityJobs() {
    @Test
    fun darkModeAndBrandColourSwitchedInSettingsChangeTheColoursTheAppDrawsWith() {
        // Signed in before launch, so the launched activity shows the 设置 destination.
        runBlocking { TestApp.signIn(server, "13800138071") }
        val activity = launch()
        AppScreen.waitFor(activity, "设置")
        AppScreen.click(activity, "设置")
        AppScreen.waitFor(activity, "深色模式")
        // Before any change, the margin uses the violet light palette.
        assertEquals(VioletLightAppColors.pageBackground.toArgb(), pageBackground(activity))

        clickAfter(activity, "深色模式")
        assertEquals(VioletDarkAppColors.pageBackground.toArgb(), pageBackground(activity))
        // The first swatch under the brand colour heading is teal.
        clickAfter(activity, "主题颜色")
        // The teal palette is expected in its dark variant, so dark mode stays on across the
        // colour change.
        assertEquals(TealDarkAppColors.pageBackground.toArgb(), pageBackground(activity))
    }

    /** The colour drawn in the settings page's margin, left of its cards. */
    private fun pageBackground(activity: Activity): Int {
        // Settles first so that the latest recomposition is drawn.
        AppScreen.settle()
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // At w392dp-h800dp and xhdpi (2×) the window is 784 × 1600 px, so the pixel read is x = 1,
        // y = 800.
        return bitmap.getPixel(1, window.height / 2)
    }

    /** Clicks the first clickable element after the text [heading] (a switch or swatch without text). */
    private fun clickAfter(activity: Activity, heading: String) {
        // Flattens the semantics tree depth-first, so "after" means later in that order. If the
        // heading is missing, indexOfFirst returns −1 and the search covers the whole tree.
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            nodes += node
            node.children.forEach(::walk)
        }
        fun roots(view: View): List<ViewRootForTest> =
            if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        val start = nodes.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == heading } == true }
        // The first node that is clickable and carries no text is the switch or swatch that
        // follows the heading.
        val target = nodes.drop(start + 1).first {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Text) == null
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
    }
}
