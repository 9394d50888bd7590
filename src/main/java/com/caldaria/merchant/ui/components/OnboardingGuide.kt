/*
 * Shows a first-run guide as a full-screen dialog that pages through the entries of
 * onboardingSteps. OnboardingGuide asks OnboardingManager whether to appear at all. Its pager's
 * page count, the page dots and the last-page test all follow onboardingSteps.size. OnboardingPage
 * lays out one step. The guide can be left only through Skip or the last page's button, and both
 * run the same finish sequence.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Page order and count come from this list. With four steps, the pager has four pages and four
 * dots, and index 3 is the last page. Each step's iconColor tints both its icon and its subtitle,
 * and bgGradient is drawn top to bottom behind its page.
 */
internal val onboardingSteps = listOf(
    OnboardingStep(
        icon = Icons.Filled.Inventory2,
        iconColor = Color(0xFF14B8A6),
        bgGradient = listOf(Color(0xFFE6FFFA), Color(0xFFFFFFFF)),
        title = "商品与库存",
        subtitle = "农资商品一处管理",
        description = "录入化肥、农药、种子等商品，入库、出库和批次效期随时可查。"
    ),
    OnboardingStep(
        icon = Icons.Filled.ReceiptLong,
        iconColor = Color(0xFF3B82F6),
        bgGradient = listOf(Color(0xFFEFF6FF), Color(0xFFFFFFFF)),
        title = "快速开单",
        subtitle = "销售、收款、退货",
        description = "选择客户和商品即可开单，记录收款、补货和退货，支持打印小票。"
    ),
    OnboardingStep(
        icon = Icons.Filled.People,
        iconColor = Color(0xFF8B5CF6),
        bgGradient = listOf(Color(0xFFF5F3FF), Color(0xFFFFFFFF)),
        title = "客户管理",
        subtitle = "往来与欠款一目了然",
        description = "保存客户资料和标签，查看每位客户的订单与待收款。"
    ),
    OnboardingStep(
        icon = Icons.Filled.CloudSync,
        iconColor = Color(0xFFF59E0B),
        bgGradient = listOf(Color(0xFFFFFBEB), Color(0xFFFFFFFF)),
        title = "云端同步",
        subtitle = "多设备数据一致",
        description = "数据自动同步到云端，换手机或多人使用都不丢失。"
    )
)

/**
 * First-run guide: pages through the app's main parts. It shows only until it has been finished
 * or skipped once; then OnboardingManager remembers it and onFinish is called.
 */
@Composable
fun OnboardingGuide(onFinish: () -> Unit = {}) {
    val context = LocalContext.current
    // Read only when the guide enters composition, because remember has no key; after that only
    // finish changes it.
    var visible by remember { mutableStateOf(!OnboardingManager.isOnboardingCompleted(context)) }
    // Once the guide is completed, nothing below is composed, not even the pager state.
    if (!visible) return
    val pagerState = rememberPagerState(pageCount = { onboardingSteps.size })
    val scope = rememberCoroutineScope()
    // The steps run in order: the completion flag is stored first so a later composition reads it
    // as done, then the guide is hidden, then onFinish is called.
    val finish = {
        OnboardingManager.setOnboardingCompleted(context)
        visible = false
        onFinish()
    }
    // Back press, taps outside and dismiss requests are all ignored, which leaves the two buttons
    // as the only way out.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = finish) { Text("跳过") }
            }
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
                pageContent = ComposableSingletonsOnboardingGuideKt1
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // One dot per step; the dot whose index equals pagerState.currentPage gets the
                // highlight color.
                repeat(onboardingSteps.size) { index ->
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .size(8.dp)
                            .background(
                                if (index == pagerState.currentPage) Color(0xFF14B8A6) else Color(0xFFD1D5DB),
                                CircleShape
                            )
                    )
                }
            }
            // With four steps, isLast is true only on page 3. There the button calls finish
            // instead of scrolling, and its text changes to match.
            val isLast = pagerState.currentPage == onboardingSteps.lastIndex
            // animateScrollToPage suspends, so it is launched in the composition's coroutine
            // scope. currentPage + 1 never passes the last page, because the last page goes to
            // finish instead.
            Button(
                onClick = {
                    if (isLast) finish() else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)
            ) {
                Text(if (isLast) "开始使用" else "下一步")
            }
        }
    }
}

/** One page of the guide: the step's icon on its gradient, title, subtitle and description. */
@Composable
internal fun OnboardingPage(step: OnboardingStep) {
    // The step's gradient fills the whole page behind centered content, and the icon's null
    // contentDescription leaves the text to describe the page.
    Column(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(step.bgGradient)).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(step.icon, contentDescription = null, tint = step.iconColor, modifier = Modifier.size(96.dp))
        Spacer(modifier = Modifier.height(24.dp))
        Text(step.title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1F2937))
        Spacer(modifier = Modifier.height(8.dp))
        Text(step.subtitle, fontSize = 16.sp, color = step.iconColor)
        Spacer(modifier = Modifier.height(16.dp))
        Text(step.description, fontSize = 14.sp, color = Color(0xFF6B7280), textAlign = TextAlign.Center)
    }
}
