package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.MainActivity
import com.caldaria.merchant.ui.navigation.mainNavGraph
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The main graph's routes in MainActivity after TestApp.signIn, and what the tests read back from
 * the stand-in server.
 */
object SignedInRoutes {
    lateinit var navController: NavHostController
    private var controller: ActivityController<MainActivity>? = null

    /**
     * Opens [route] of the main graph. Signing in reloads the shop's stores from the server in the
     * background; [prepare] runs once that is done, before the route opens.
     */
    fun open(route: String, prepare: () -> Unit = {}): Activity {
        // Animations off, as in the system's developer settings: the dialogs' endless animations
        // would keep the main looper busy.
        Settings.Global.putFloat(TestApp.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        AppScreen.settle(30)
        prepare()
        activity.setContent {
            CaldaRiaTheme {
                navController = rememberNavController()
                // A route with arguments opens over the customers tab, as the app reaches it.
                NavHost(navController, if ('/' in route) "customers" else route) { mainNavGraph(navController) }
            }
        }
        AppScreen.settle()
        if ('/' in route) {
            navController.navigate(route)
            AppScreen.settle()
        }
        return activity
    }

    /** Destroys the activity [open] started, so its compositions stop before the next test. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        AppScreen.settle(1)
    }

    fun waitUntil(activity: Activity, rounds: Int = 300, done: () -> Boolean) {
        repeat(rounds) {
            if (done()) return
            AppScreen.settle(1)
            Thread.sleep(80)
        }
        throw AssertionError("timed out; the screen shows ${AppScreen.texts(activity)}")
    }

    /** Clicks the control whose icon carries [description], once it shows. */
    fun clickDescribed(activity: Activity, description: String, index: Int = 0) =
        clickNode(activity, index) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.contains(description) } == true }

    /** Opens the page's "更多" menu and picks [item] from its popup. */
    fun menu(activity: Activity, item: String) {
        clickDescribed(activity, "更多")
        clickNode(activity) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == item } == true }
    }

    /** Clicks the [index]th node that [matches] (or its clickable parent), topmost window first, once it shows. */
    fun clickNode(activity: Activity, index: Int = 0, matches: (SemanticsNode) -> Boolean) {
        val found = mutableListOf<SemanticsNode>()
        fun find(node: SemanticsNode) {
            if (matches(node)) {
                var candidate: SemanticsNode? = node
                while (candidate != null && candidate.config.getOrNull(SemanticsActions.OnClick) == null) candidate = candidate.parent
                if (candidate != null) found += candidate
            }
            node.children.forEach(::find)
        }
        fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }
        waitUntil(activity) {
            found.clear()
            windows().flatMap(::composeRoots).forEach { find(it.semanticsOwner.unmergedRootSemanticsNode) }
            found.size > index
        }
        found[index].config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
    }

    /** Every window's root view, the last added (popups, dialogs) first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { global ->
        val instance = global.getMethod("getInstance").invoke(null)
        (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList().reversed()
    }

    /** What the server's sync pull gives for [key] (customers, orders, agriServiceCases ...). */
    fun pulled(server: StubServer, key: String): JSONArray = Request.Builder()
        .url(server.baseUrl() + "/api/sync/pull")
        .post("{}".toRequestBody("application/json".toMediaType()))
        .build()
        .let { ApiConfig.httpClient.newCall(it).execute().use { response -> JSONObject(response.body!!.string()).getJSONArray(key) } }

    fun pulledItem(server: StubServer, key: String, id: String): JSONObject? =
        pulled(server, key).let { list -> (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == id } }
}
