package com.caldaria.merchant

import android.app.Activity
import androidx.startup.InitializationProvider
import com.caldaria.merchant.stubserver.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, "Start the app"): `mvn -o -B test -Dtest=StartApp -Dstart=true`.
 * Starts the stand-in server, boots MerchantApplication and MainActivity under Robolectric, prints
 * the text of each screen shown and saves it as a PNG under target/start/. With the consent
 * dialog up it agrees (`-Dstart.consent=decline` declines instead) and shows the next screen.
 * Its name is outside Surefire's test patterns, so ordinary test runs leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = StubServer().start(0)
        System.setProperty("caldaria.backend.url", server.baseUrl())
        println("Stand-in server: ${server.baseUrl()}")
        try {
            FakeAndroidKeyStore.install()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.caldaria.merchant.androidx-startup")
            @Suppress("UNCHECKED_CAST")
            val mainActivity = Class.forName("com.caldaria.merchant.ui.MainActivity") as Class<out Activity>
            val activity = Robolectric.buildActivity(mainActivity).setup().get()
            AppScreen.settle()
            show(activity, "1-start")
            if (AppScreen.texts(activity).any { it.contains("同意并继续") }) {
                AppScreen.click(activity, if (System.getProperty("start.consent") == "decline") "稍后再说" else "同意并继续")
                AppScreen.settle(20)
                show(activity, "2-after-consent")
            }
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity, name: String) {
        val png = File("target/start/$name.png").absoluteFile
        AppScreen.savePng(activity, png)
        println("---- screen $name (${png.path}) ----")
        AppScreen.texts(activity).forEach { println("  $it") }
    }
}
