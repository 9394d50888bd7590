/*
 * Maps each pager index to its onboarding page.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

/**
 * Indexes onboardingSteps directly, so the pager's page count must not exceed that list's size.
 */
internal val ComposableSingletonsOnboardingGuideKt1: @Composable PagerScope.(Int) -> Unit = { page ->
    OnboardingPage(onboardingSteps[page])
}
