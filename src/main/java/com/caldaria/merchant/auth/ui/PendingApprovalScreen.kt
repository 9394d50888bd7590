/*
 * Shows a waiting screen for a shop registration that is not yet approved. It polls
 * RegisterViewModel for the approval status on a timer and also on a button press. It renders
 * whatever approvalState the view model exposes. The screen hands control back to the caller
 * through onApproved when that state becomes Approved, and through onBackToLogin when the user
 * leaves. The view model owns all approval state. This composable only triggers checks and reacts
 * to what it reads.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.delay

/**
 * The viewModel defaults to a Hilt-provided RegisterViewModel, so callers normally pass only the
 * display name and the two navigation callbacks. shopName may be null or blank, and in that case
 * its line is left out.
 */
@Composable
fun PendingApprovalScreen(
    shopName: String? = null,
    onBackToLogin: () -> Unit,
    onApproved: () -> Unit,
    viewModel: RegisterViewModel = hiltViewModel()
) {
    // Reading approvalState through collectAsState recomposes the screen whenever the view model
    // emits a new approval state. The when block below and the approval effect both depend on
    // this.
    val approvalState by viewModel.approvalState.collectAsState()
    var isChecking by remember { mutableStateOf(false) }
    // This one colour is reused for the icon and its tinted circle, the pending spinner, the
    // shop-name text and the manual check button.
    val primaryColor = Color(0xFF2196F3)

    // 10초마다 자동 확인
    LaunchedEffect(Unit) {
        // Keyed on Unit, this loop starts once when the screen enters composition. It is cancelled
        // at the delay when the screen leaves composition, so polling runs exactly as long as the
        // screen is shown.
        while (true) {
            // The wait comes before the call, so the first automatic check happens 10 seconds
            // after the screen appears rather than immediately.
            delay(10_000L)
            viewModel.checkApprovalStatus()
        }
    }

    // 승인 완료 시 콜백
    LaunchedEffect(approvalState) {
        // The effect restarts only when approvalState changes, so onApproved fires once per
        // transition into Approved rather than on every recomposition. It would fire again if the
        // screen re-entered composition while the state was still Approved.
        if (approvalState is ApprovalState.Approved) onApproved()
    }

    // A full-screen light grey backdrop centres the single white card that holds all content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5)),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(4.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 대기 아이콘
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .background(primaryColor.copy(alpha = 0.1f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.HourglassEmpty,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = primaryColor
                    )
                }

                Spacer(Modifier.height(24.dp))

                Text(
                    text = appString(R.string.auto_l10n_8f15cc13cd29),
                    color = Color(0xFF333333),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(12.dp))

                Text(
                    text = appString(R.string.auto_l10n_9310998b3148),
                    color = Color(0xFF666666),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )

                // isNullOrBlank filters out both a missing and an empty or whitespace-only shop
                // name. For example, "  " shows nothing, while "Cafe" is passed as the format
                // argument of the localized string.
                if (!shopName.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = appString(R.string.auto_l10n_bac5531057dc, shopName),
                        color = primaryColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                Spacer(Modifier.height(24.dp))

                // 상태 표시
                when (approvalState) {
                    is ApprovalState.Pending -> {
                        // Pending pairs a small spinner in the primary colour with a status
                        // message. Rejected shows a red message card. Checking shows a grey
                        // spinner. Every other state, including Approved, adds nothing here,
                        // because approval is handled by the effect above.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = primaryColor,
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = appString(R.string.auto_l10n_21110ebd0639),
                                fontSize = 13.sp,
                                color = Color(0xFF999999)
                            )
                        }
                    }
                    is ApprovalState.Rejected -> {
                        // The rejection message sits in a light red card so it stands apart from
                        // the neutral pending and checking rows.
                        Card(
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                        ) {
                            Text(
                                appString(R.string.auto_l10n_2100aa737a89),
                                color = Color(0xFFCC0000),
                                fontSize = 13.sp,
                                modifier = Modifier.padding(12.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    is ApprovalState.Checking -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color(0xFF999999),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(appString(R.string.auto_l10n_72ad00cf2447), fontSize = 13.sp, color = Color(0xFF999999))
                        }
                    }
                    else -> {}
                }

                // The manual button calls the same checkApprovalStatus as the timer. It does not
                // reset the 10-second loop, so a manual check and the next automatic check may
                // happen close together.
                Spacer(Modifier.height(32.dp))

                // 수동 확인 버튼
                OutlinedButton(
                    onClick = {
                        isChecking = true
                        viewModel.checkApprovalStatus()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryColor)
                ) {
                    Text(appString(R.string.auto_l10n_43f56d635116))
                }

                Spacer(Modifier.height(12.dp))

                // Going back to login only invokes the caller's callback. Polling keeps running
                // until that navigation removes this screen from composition.
                TextButton(
                    onClick = onBackToLogin,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(appString(R.string.auto_l10n_9f5c25e65494), color = Color(0xFF618965), fontSize = 13.sp)
                }
            }
        }
    }
}
