/*
 * Hosts the merchant app's Compose UI behind a privacy consent gate: until the current consent
 * version is accepted, only the consent dialog and its policy and agreement dialogs render, and
 * afterwards RootNavigation and the overlay prompts take over. Deep links from onCreate or
 * onNewIntent are parsed into either a coupon flag or a desktop QR login state, and that snapshot
 * state drives a confirmation dialog that calls the auth service. Networking is tied to the
 * foreground: onResume starts auto sync, a two-minute activity heartbeat and a full pull, and
 * onPause cancels the heartbeat and stops sync.
 */
package com.caldaria.merchant.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.ui.AppPrivacyPolicyDialog
import com.caldaria.merchant.auth.ui.LoginUserAgreementDialog
import com.caldaria.merchant.auth.ui.PrivacyConsentDialog
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.AppActivityService
import com.caldaria.merchant.ui.components.AutomaticAppUpdatePrompt
import com.caldaria.merchant.ui.navigation.RootNavigation
import com.caldaria.merchant.ui.navigation.VivoCouponIntent
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import com.caldaria.merchant.utils.LanguageManager
import com.caldaria.merchant.utils.PrivacyConsentManager
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 主 Activity，加载 Compose UI
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var authRepository: AuthRepository

    /**
     * Holds the repeating heartbeat started in onResume so it can be cancelled before a new one
     * starts and again in onPause.
     */
    private var activityHeartbeatJob: Job? = null
    /**
     * Backed by Compose state so that setting it from onNewIntent recomposes and shows the
     * confirmation dialog; null means no dialog.
     */
    private var pendingWindowsQrState: String? by mutableStateOf(null)
    /**
     * True while the confirm request is in flight; it disables both buttons and blocks outside
     * dismissal so the state is not cleared mid-request.
     */
    private var isConfirmingWindowsQr: Boolean by mutableStateOf(false)

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context before super so resources resolve in the language chosen by
        // LanguageManager.
        super.attachBaseContext(LanguageManager.applyLanguage(newBase))
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // A null override is replaced with a fresh Configuration so the locale can still be
        // applied.
        val configuration = overrideConfiguration ?: Configuration()
        val locale = LanguageManager.getInstance(this).getLocale()
        Locale.setDefault(locale)
        configuration.setLocale(locale)
        // Deriving the layout direction from English always yields left-to-right, whatever locale
        // was set on the line above.
        configuration.setLayoutDirection(Locale.ENGLISH)
        super.applyOverrideConfiguration(configuration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a deep link that cold-started the activity; warm launches arrive through
        // onNewIntent instead.
        consumeWindowsQrIntent(intent)

        lifecycleScope.launch {
            // Runs for every emitted auth state for the life of the activity, so each
            // Authenticated emission made after consent sends one activity report.
            authRepository.authState.collect { state ->
                // 首次用户协议上线前，启动页不能发起联网活动心跳。
                if (state is AuthState.Authenticated &&
                    PrivacyConsentManager.hasAcceptedCurrentVersion(this@MainActivity)
                ) {
                    // Launched in a standalone IO scope rather than lifecycleScope, so the report
                    // is not cancelled when the activity is destroyed.
                    CoroutineScope(Dispatchers.IO).launch {
                        AppActivityService.reportActive()
                    }
                }
            }
        }

        enableEdgeToEdge()
        // Lets content draw behind the system bars; imePadding on the Surface below then supplies
        // the keyboard inset.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置软键盘行为：弹出时调整屏幕大小
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContent {
            // Read once when first composed and remembered; after that only onAccept flips it,
            // which swaps the consent dialog for the app content in the same composition.
            var privacyAccepted by remember {
                mutableStateOf(PrivacyConsentManager.hasAcceptedCurrentVersion(this@MainActivity))
            }
            var showPrivacyPolicy by remember { mutableStateOf(false) }
            var showUserAgreement by remember { mutableStateOf(false) }

            // 强制 LTR 布局
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                CaldaRiaTheme {
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .imePadding(), // 添加内边距以适应软键盘
                        color = MaterialTheme.colorScheme.background
                    ) {
                        // Navigation is not composed at all before consent, so no screen can start
                        // its own loading until the user accepts.
                        if (privacyAccepted) {
                            RootNavigation(authRepository = authRepository)
                        }
                    }
                    // 版本提示应当覆盖在登录、主业务和设置页面之上，不改动业务导航状态。
                    if (privacyAccepted) {
                        WindowsQrLoginConfirmation()
                        AutomaticAppUpdatePrompt()
                    }
                    // Accepting persists the current version, then runs the application's
                    // post-consent setup, then shows the app; declining calls finishAffinity,
                    // which finishes this activity and the ones below it in the task.
                    if (!privacyAccepted) {
                        PrivacyConsentDialog(
                            onAccept = {
                                PrivacyConsentManager.acceptCurrentVersion(this@MainActivity)
                                (application as? MerchantApplication)
                                    ?.initializeAfterPrivacyConsentIfNeeded()
                                privacyAccepted = true
                            },
                            onOpenPrivacyPolicy = { showPrivacyPolicy = true },
                            onOpenUserAgreement = { showUserAgreement = true },
                            onDecline = { finishAffinity() }
                        )
                    }
                    // Kept as separate flags from privacyAccepted so either document can be opened
                    // from the consent dialog without dismissing it.
                    if (showPrivacyPolicy) {
                        AppPrivacyPolicyDialog(onDismiss = { showPrivacyPolicy = false })
                    }
                    if (showUserAgreement) {
                        LoginUserAgreementDialog(onDismiss = { showUserAgreement = false })
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumeWindowsQrIntent(intent)
    }

    private fun consumeWindowsQrIntent(intent: Intent?) {
        // Intents without a data URI, such as a plain launcher start, are ignored.
        val uri = intent?.data ?: return
        // The trial link only raises a shared pending flag for navigation to act on; it never
        // reaches the QR check below.
        if (uri.scheme == "heji" && uri.host == "vivo-trial") {
            VivoCouponIntent.pending.value = true
            return
        }
        // Any other scheme or host is ignored silently; only the QR-login host goes on to
        // validation.
        if (uri.scheme != "heji" || uri.host != "wechat-qr-login") return
        val state = uri.getQueryParameter("state")?.trim().orEmpty()
        // The trimmed state must be 20 to 64 ASCII letters or digits, so a 19-character value or
        // one containing a hyphen shows a toast and leaves any earlier pending state untouched; a
        // missing parameter also fails.
        if (!Regex("^[A-Za-z0-9]{20,64}$").matches(state)) {
            Toast.makeText(this, appString(R.string.auto_l10n_c25dd785fb9f), Toast.LENGTH_SHORT).show()
            return
        }
        pendingWindowsQrState = state
    }

    @Composable
    private fun WindowsQrLoginConfirmation() {
        // Composes nothing while no state is pending; the captured state is the one sent on
        // confirm.
        val state = pendingWindowsQrState ?: return
        AlertDialog(
            onDismissRequest = { if (!isConfirmingWindowsQr) pendingWindowsQrState = null },
            icon = { Icon(Icons.Default.Computer, contentDescription = null) },
            title = { Text(appString(R.string.auto_l10n_3d062c8697c4)) },
            text = {
                Text(
                    appString(R.string.auto_l10n_97b172a538b2),
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (!ApiConfig.isConfigured()) {
                            // Without API configuration the request cannot be sent, so the pending
                            // state is dropped and the dialog closes.
                            Toast.makeText(this, appString(R.string.auto_l10n_19ff12872323), Toast.LENGTH_LONG).show()
                            pendingWindowsQrState = null
                            return@Button
                        }
                        isConfirmingWindowsQr = true
                        lifecycleScope.launch {
                            // On success the dialog closes; on failure the state is kept, so the
                            // dialog stays open and the user can retry or cancel.
                            val result = ApiAuthService().confirmDesktopQrLogin(state)
                            isConfirmingWindowsQr = false
                            if (result.isSuccess) {
                                pendingWindowsQrState = null
                                Toast.makeText(this@MainActivity, appString(R.string.auto_l10n_0e72c5022811), Toast.LENGTH_SHORT).show()
                            } else {
                                // Shows the failure's own message when it has one, otherwise a
                                // generic string.
                                Toast.makeText(
                                    this@MainActivity,
                                    result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_db9b0252a41a),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    },
                    enabled = !isConfirmingWindowsQr
                ) {
                    // The spinner and spacer sit before the label only while confirming, with the
                    // label switched to the in-progress text.
                    if (isConfirmingWindowsQr) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (isConfirmingWindowsQr) appString(R.string.auto_l10n_2cfc06dd49bc) else appString(R.string.auto_l10n_4f8d3f15e685))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingWindowsQrState = null }, enabled = !isConfirmingWindowsQr) {
                    Text(appString(R.string.action_cancel))
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Without current consent, any running auto sync is stopped and no network work starts on
        // resume.
        if (!PrivacyConsentManager.hasAcceptedCurrentVersion(this)) {
            Log.d("MainActivity", "隐私协议未同意，跳过前台自动同步")
            ApiSyncService.stopAutoSync()
            return
        }
        (application as? MerchantApplication)?.initializeAfterPrivacyConsentIfNeeded()
        // 应用回到前台，启动自动同步
        if (ApiConfig.isConfigured()) {
            Log.d("MainActivity", "★★★ 应用回到前台，启动自动同步 ★★★")
            ApiSyncService.startAutoSync()
            // Cancelling first keeps repeated resumes from stacking several heartbeat loops.
            activityHeartbeatJob?.cancel()
            activityHeartbeatJob = CoroutineScope(Dispatchers.IO).launch {
                // Reports immediately, then every 120,000 ms (two minutes); cancelling interrupts
                // delay with a CancellationException, which ends the loop.
                do {
                    AppActivityService.reportActive()
                    delay(120_000)
                } while (isActive)
            }
            // 应用回到前台时从云端拉取最新数据
            CoroutineScope(Dispatchers.IO).launch {
                Log.d("MainActivity", "★★★ 从云端拉取最新数据...")
                // The pull runs once per resume in its own scope; its result is only logged, with
                // success and count.
                val result = ApiSyncService.pullAllData()
                Log.d("MainActivity", "★★★ 拉取结果: ${result.success}, count=${result.count}")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Nulling the job after cancelling leaves no reference to a finished heartbeat; onResume
        // starts a new one.
        activityHeartbeatJob?.cancel()
        activityHeartbeatJob = null
        Log.d("MainActivity", "★★★ 应用进入后台，停止自动同步 ★★★")
        ApiSyncService.stopAutoSync()
    }
}
