package com.caldaria.merchant

import androidx.work.WorkManager
import com.caldaria.merchant.utils.PaymentReminderWorker
import com.caldaria.merchant.utils.PrivacyConsentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The first-launch privacy consent, from MainActivity on a fresh install. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
class ConsentJobsTest : MainActivityJobs() {
    // The payment reminder's daily schedule plus the one check queued at once: the business setup's mark.
    private fun paymentReminderWork() =
        WorkManager.getInstance(context).getWorkInfosByTag(PaymentReminderWorker::class.java.name).get()

    @Test
    fun declineKeepsTheBusinessSetupOffAndClosesTheApp() {
        val activity = launch(consented = false)
        AppScreen.click(activity, "稍后再说")
        assertTrue(activity.isFinishing)
        assertFalse(PrivacyConsentManager.hasAcceptedCurrentVersion(context))
        assertTrue(paymentReminderWork().isEmpty())
        assertFalse(AppScreen.texts(activity).any { it.contains("忘记密码") })
    }

    @Test
    fun acceptRunsTheBusinessSetupOnceAndShowsLogin() {
        val controller = launchController()
        val activity = controller.get()
        AppScreen.click(activity, "同意并继续")
        AppScreen.waitFor(activity, "忘记密码")
        // Coming back to the foreground asks for the setup again; it has run already.
        controller.pause().resume()
        AppScreen.settle()
        assertTrue(PrivacyConsentManager.hasAcceptedCurrentVersion(context))
        assertEquals(2, paymentReminderWork().size)
    }

    private fun launchController() = launch(consented = false).let { launched.last() }
}
