/*
 * Checks the trial-expiry reminder from start to finish. It builds a subscription status with
 * three days left, asks SubscriptionExpiryReminderPolicy whether to remind, records the showing,
 * then renders the dialog and presses its subscribe button. The policy is given the application
 * Context and a shop id on each call. The test relies on markShown for that shop turning the later
 * shouldShow for the same status to false.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.caldaria.merchant.data.model.ShopSubscription
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.utils.SubscriptionExpiryReminderPolicy
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubscriptionExpiryReminderDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun ownerIsRemindedOnceThreeDaysBeforeTheTrialEnds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The start sits 12 days back and
        // the end 3 days ahead, a 15-day span matching the plan's durationDays.
        val day = 24L * 60 * 60 * 1000
        // daysRemaining = 3 agrees with the three days between now and endDate, so the case is the
        // same whichever of the two the policy or the dialog reads.
        val status = SubscriptionStatusResponse(
            hasSubscription = true,
            subscription = ShopSubscription(
                id = "sub1", shopId = "shop1", planId = "trial",
                startDate = System.currentTimeMillis() - 12 * day,
                endDate = System.currentTimeMillis() + 3 * day
            ),
            plan = SubscriptionPlan(id = "trial", name = "trial", displayName = "试用版", durationDays = 15),
            daysRemaining = 3
        )
        // As MainNavigation does for the owner: ask the policy, record the showing, show the dialog.
        assertTrue(SubscriptionExpiryReminderPolicy.shouldShow(context, "shop1", status))
        SubscriptionExpiryReminderPolicy.markShown(context, "shop1")
        // Set only by onSubscribe, so the click can be checked without any navigation.
        var subscribed = false
        compose.setContent {
            SubscriptionExpiryReminderDialog(status = status, onDismiss = {}, onSubscribe = { subscribed = true })
        }
        compose.onNodeWithText("试用版即将到期").assertExists()
        compose.onNodeWithText("剩余 3 天").assertExists()
        compose.onNodeWithText("立即订阅").performClick()
        assertTrue(subscribed)
        // Asked again after markShown with the same shop and status, the policy must refuse; this
        // is the "once" in the test's name.
        assertFalse(SubscriptionExpiryReminderPolicy.shouldShow(context, "shop1", status))
    }
}
