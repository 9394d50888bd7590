/*
 * Renders the settings page's about card, a small version footer and an introduction dialog.
 * Tapping a card row only flips a remembered flag, and the dialogs composed after the card read
 * those flags. The update row asks AppUpdateManager for a newer version on the composition's
 * coroutine scope. A found version opens a dialog whose confirm button downloads the APK, streams
 * byte counts, a percentage and a once-per-second speed string into state the dialog redraws from,
 * and installs on success. formatFileSize turns those byte counts into the size line under the
 * progress bar.
 */
package com.caldaria.merchant.ui.screens.settings

import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.ui.AppPrivacyPolicyDialog
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.AppUpdateManager
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

/**
 * Holds all update, download and dialog state as local remembered values, so the state lives only
 * as long as this card stays in composition. The two nested functions below are closures over that
 * state and over coroutineScope. Each launch they start is cancelled when the card leaves
 * composition.
 */
@Composable
fun MetaAetherAboutCard(
    modifier: Modifier = Modifier,
    onFeedbackClick: () -> Unit = {}
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The manager and version name are remembered, so recomposition reuses one instance and reads
    // the version only once. The footer below builds a separate instance of its own.
    val manager = remember { AppUpdateManager(context) }
    val currentVersionName = remember { manager.getCurrentVersionName() }

    // 更新检查状态
    var isChecking by remember { mutableStateOf(false) }
    // The update dialog is shown only when this flag is true and updateVersionInfo is non-null.
    // checkForUpdate sets both together.
    var showUpdateDialog by remember { mutableStateOf(false) }
    var updateVersionInfo by remember { mutableStateOf<AppUpdateManager.VersionInfo?>(null) }
    var isDownloading by remember { mutableStateOf(false) }
    // Read as a percentage: the bar divides it by 100, and it is also formatted into the percent
    // label.
    var downloadProgress by remember { mutableIntStateOf(0) }
    var downloadedBytes by remember { mutableLongStateOf(0) }
    // While this is 0, the "downloaded / total" size line is hidden. It is reset to 0 at the start
    // of each download.
    var totalBytes by remember { mutableLongStateOf(0) }
    // Stays empty until the first one-second speed sample, and the speed label is not drawn while
    // it is empty.
    var downloadSpeed by remember { mutableStateOf("") } // 下载速度显示
    // App 介绍弹窗
    var showIntroDialog by remember { mutableStateOf(false) }
    // Shown through AppPrivacyPolicyDialog after the card. Its own dismiss callback clears this
    // flag.
    var showPrivacyPolicyDialog by remember { mutableStateOf(false) }

    // 齿轮旋转动画
    val infiniteTransition = rememberInfiniteTransition(label = "rotate")
    // Goes linearly from 0 to 360 degrees in 1000 ms and restarts, so the gear turns once per
    // second. The value is applied only while isChecking draws the gear icon.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ), label = "rotation"
    )

    /**
     * 检查更新逻辑
     */
    fun checkForUpdate() {
        // The flag is set synchronously, before the coroutine starts, so repeated taps during a
        // pending check return here instead of starting parallel requests.
        if (isChecking) return
        isChecking = true
        coroutineScope.launch {
            // Each of the three result types leads to a different outcome: open the update dialog,
            // show a toast from a string resource, or show a toast with the message carried by the
            // error.
            when (val result = manager.checkUpdate()) {
                is AppUpdateManager.UpdateResult.UpdateAvailable -> {
                    // The version info is stored before the dialog flag is set, so the dialog's
                    // combined condition is met in the same pass.
                    updateVersionInfo = result.versionInfo
                    showUpdateDialog = true
                }
                is AppUpdateManager.UpdateResult.AlreadyLatest -> {
                    Toast.makeText(context, appString(R.string.auto_l10n_db620f176168), Toast.LENGTH_SHORT).show()
                }
                is AppUpdateManager.UpdateResult.Error -> {
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
            // Reached after any of the three branches, which puts the row title back and swaps the
            // gear icon for the chevron again.
            isChecking = false
        }
    }

    /**
     * 下载并安装更新
     */
    fun downloadAndInstall(versionInfo: AppUpdateManager.VersionInfo) {
        // All progress fields are cleared before launching, so a retry after a failed attempt does
        // not briefly show the old percentage, sizes or speed.
        isDownloading = true
        downloadProgress = 0
        downloadedBytes = 0L
        totalBytes = 0L
        downloadSpeed = ""
        coroutineScope.launch {
            // The sampling baseline is local to this launch. Each download measures speed from its
            // own start, and the values are not shared between attempts.
            var lastBytes = 0L
            var lastTime = System.currentTimeMillis()
            // Suspends until the download ends and returns whether it succeeded. Every progress
            // callback overwrites the percentage and byte counts, while the speed is recomputed
            // only when a full second has passed.
            val success = manager.downloadApk(versionInfo) { progressInfo ->
                downloadProgress = progressInfo.progress
                downloadedBytes = progressInfo.downloadedBytes
                totalBytes = progressInfo.totalBytes
                // 计算下载速度（每秒更新一次）
                val now = System.currentTimeMillis()
                val elapsed = now - lastTime
                // Example: 3,145,728 bytes received over an elapsed 1500 ms gives 3,145,728 × 1000
                // / 1500 = 2,097,152 B/s. That reaches 1024 × 1024, so the label becomes "2.0
                // MB/s".
                if (elapsed >= 1000) {
                    val speed = ((progressInfo.downloadedBytes - lastBytes) * 1000 / elapsed).toLong() // bytes/sec
                    // The baseline moves only after a sample is taken, so bytes from callbacks
                    // inside the same second add up into the next measurement.
                    lastBytes = progressInfo.downloadedBytes
                    lastTime = now
                    val speedText = when {
                        speed >= 1024 * 1024 -> "%.1f MB/s".format(speed / (1024.0 * 1024.0))
                        // Example: 51,200 B/s is at least 1024 but below 1 MiB, so it becomes "50
                        // KB/s". Anything under 1024 is shown as whole bytes per second.
                        speed >= 1024 -> "%.0f KB/s".format(speed / 1024.0)
                        else -> "$speed B/s"
                    }
                    downloadSpeed = speedText
                }
            }
            // Cleared before the outcome is checked, so on failure the dialog shows its confirm
            // button again. For non-forced updates it also becomes dismissible.
            isDownloading = false
            if (success) {
                // The dialog is closed before installApk is handed the same version info that was
                // downloaded.
                showUpdateDialog = false
                manager.installApk(versionInfo)
            } else {
                // After a failure the dialog stays open with showUpdateDialog still true, so the
                // user can press confirm again.
                Toast.makeText(context, appString(R.string.auto_l10n_63bdf8fe859b), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The border and the surface use the same 24 dp rounded shape, so the outline follows the
    // card's rounded corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = colors.cardBorder,
                shape = RoundedCornerShape(24.dp)
            ),
        shape = RoundedCornerShape(24.dp),
        color = colors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 6.dp
    ) {
        // Rows are stacked top to bottom, with a divider between each of the first four.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 0. 应用介绍
            SettingsListRow(
                title = appString(R.string.auto_l10n_60c136ff6601),
                description = appString(R.string.auto_l10n_c948dee8c21f),
                imageVector = Icons.Outlined.Description,
                iconResId = R.drawable.heji_settings_about,
                iconTint = Color(0xFF475569),
                iconBgColor = Color(0xFF475569).copy(alpha = 0.1f),
                onClick = { showIntroDialog = true }
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = colors.divider
            )

            // 1. Privacy policy
            SettingsListRow(
                title = stringResource(R.string.settings_privacy_policy),
                description = stringResource(R.string.settings_privacy_policy_desc),
                imageVector = Icons.Outlined.PrivacyTip,
                iconResId = R.drawable.heji_settings_security,
                iconTint = Color(0xFF0D9488),
                iconBgColor = Color(0xFF0D9488).copy(alpha = 0.1f),
                onClick = { showPrivacyPolicyDialog = true }
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = colors.divider
            )

            // No onClick is passed for this row, unlike the neighbouring rows.
            SettingsListRow(
                title = appString(R.string.auto_l10n_eb65c4963ce0),
                description = appString(R.string.auto_l10n_36c0cb55ff01),
                imageVector = Icons.Outlined.VerifiedUser,
                iconResId = R.drawable.heji_settings_security,
                iconTint = Color(0xFF2563EB),
                iconBgColor = Color(0xFF2563EB).copy(alpha = 0.10f)
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = colors.divider
            )

            // 3. Software update
            SettingsListRow(
                title = if (isChecking) appString(R.string.auto_l10n_5d4de917ffe6) else appString(R.string.auto_l10n_571e80834ff0),
                description = appString(R.string.auto_l10n_cb1f8cc4f0b8, currentVersionName),
                imageVector = Icons.Outlined.SystemUpdate,
                iconResId = R.drawable.heji_settings_update,
                iconTint = Color(0xFF0D9488),
                iconBgColor = Color(0xFF0D9488).copy(alpha = 0.12f),
                onClick = { checkForUpdate() },
                trailing = {
                    if (isChecking) {
                        // Shown only while checking and rotated by the infinite transition's
                        // angle. Otherwise a static chevron is drawn.
                        Icon(
                            imageVector = Icons.Outlined.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).rotate(rotation),
                            tint = Color(0xFF0D9488)
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Rounded.ChevronRight,
                            contentDescription = null,
                            tint = colors.textTertiary
                        )
                    }
                }
            )

            // 4. Feedback
            SettingsListRow(
                title = stringResource(R.string.settings_feedback),
                description = stringResource(R.string.settings_feedback_desc),
                imageVector = Icons.Outlined.RateReview,
                iconResId = R.drawable.heji_settings_feedback,
                iconTint = Color(0xFFBA68C8),
                iconBgColor = Color(0xFFBA68C8).copy(alpha = 0.12f),
                onClick = onFeedbackClick
            )
        }
    }

    // App 介绍弹窗
    if (showIntroDialog) {
        // Gets the same version name the update row shows. Closing it through onDismiss only
        // clears the local flag.
        AppIntroDialog(
            versionName = currentVersionName,
            onDismiss = { showIntroDialog = false }
        )
    }

    // 更新弹窗
    if (showUpdateDialog && updateVersionInfo != null) {
        // The non-null assertion rests on the null check in the if condition. Capturing info keeps
        // the button and dismiss lambdas tied to this one version object.
        val info = updateVersionInfo!!
        // Back presses and outside taps are ignored while downloading or when the version requires
        // a forced update. Otherwise they close the dialog.
        AlertDialog(
            onDismissRequest = { if (!isDownloading && !info.forceUpdate) showUpdateDialog = false },
            confirmButton = {
                Button(
                    onClick = { downloadAndInstall(info) },
                    enabled = !isDownloading,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF0D9488)
                    )
                ) {
                    // Adds a small white spinner before the label while a download runs. Together
                    // with enabled = !isDownloading, this marks the button as busy.
                    if (isDownloading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color.White
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(appString(R.string.auto_l10n_d05751ab7908))
                }
            },
            dismissButton = {
                if (!isDownloading && !info.forceUpdate) {
                    TextButton(onClick = { showUpdateDialog = false }) {
                        Text(
                            text = appString(R.string.auto_l10n_db620f176168),
                            color = colors.textSecondary
                        )
                    }
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Outlined.SystemUpdate,
                    contentDescription = null,
                    tint = Color(0xFF0D9488)
                )
            },
            title = {
                Text(
                    text = appString(R.string.auto_l10n_d05751ab7908, info.versionName),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    color = colors.textPrimary
                )
            },
            text = {
                Column {
                    // The update log heading and its surface are composed only when the log has
                    // non-whitespace text.
                    if (info.updateLog.isNotBlank()) {
                        Text(
                            text = appString(R.string.auto_l10n_e86c7cc37ad7),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.textSecondary,
                            letterSpacing = 0.5.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = colors.surfaceBackground
                        ) {
                            Text(
                                text = info.updateLog,
                                color = colors.textPrimary,
                            )
                        }
                    }
                    // 下载进度（含速度和大小）
                    if (isDownloading) {
                        Spacer(modifier = Modifier.height(16.dp))
                        // 下载百分比 + 网速
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The label takes the current percentage as a format argument to a
                            // string resource.
                            Text(
                                text = appString(R.string.auto_l10n_7ac44d7b5fa2, downloadProgress),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color(0xFF0D9488)
                            )
                            if (downloadSpeed.isNotEmpty()) {
                                Text(
                                    text = downloadSpeed,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = Color(0xFF0D9488)
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Example: a progress of 45 becomes 0.45 of the bar width. The lambda form
                        // reads the state each time the bar draws.
                        LinearProgressIndicator(
                            progress = { downloadProgress / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = Color(0xFF0D9488),
                            trackColor = Color(0xFF0D9488).copy(alpha = 0.15f)
                        )
                        // 文件大小
                        if (totalBytes > 0) {
                            Spacer(modifier = Modifier.height(4.dp))
                            // Example: 5,242,880 of 20,971,520 bytes is shown as "5.0 MB / 20.0
                            // MB".
                            Text(
                                text = "${formatFileSize(downloadedBytes)} / ${formatFileSize(totalBytes)}",
                                fontSize = 11.sp,
                                color = colors.textSecondary
                            )
                        }
                    }
                }
            },
            containerColor = colors.cardBackground,
            shape = RoundedCornerShape(24.dp)
        )
    }

    // 隐私政策弹窗
    if (showPrivacyPolicyDialog) {
        AppPrivacyPolicyDialog(
            onDismiss = { showPrivacyPolicyDialog = false }
        )
    }
}

/**
 * 设置页尾部版本号 + 应用名展示条
 *
 * - 仅展示信息，不可点击
 * - 弱化色（textTertiary）+ 小字号，居中对齐
 */
@Composable
fun SettingsVersionFooter(modifier: Modifier = Modifier) {
    // Gets the version name from its own remembered AppUpdateManager, independent of the about
    // card. The footer has no click handling.
    val colors = AppTheme.colors
    val context = LocalContext.current
    val manager = remember { AppUpdateManager(context) }
    val currentVersionName = remember { manager.getCurrentVersionName() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.settings_app_name),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.textTertiary
        )
        // The version name is prefixed with "v", so a version of 1.2.3 reads "v1.2.3".
        Text(
            text = "v$currentVersionName",
            fontSize = 11.sp,
            color = colors.textTertiary.copy(alpha = 0.7f)
        )
        // Reuses the same string resource as the description of the third row in the about card.
        Text(
            text = appString(R.string.auto_l10n_36c0cb55ff01),
            fontSize = 11.sp,
            color = colors.textTertiary.copy(alpha = 0.7f)
        )
    }
}

/**
 * App 介绍弹窗
 */
@Composable
private fun AppIntroDialog(
    versionName: String,
    onDismiss: () -> Unit
) {
    // These colours are local to this dialog and are passed down to IntroFeatureRow, rather than
    // taken from AppTheme.
    val brandDeep = Color(0xFF075B57)
    val brandMist = Color(0xFFF4FBF8)
    val hair = Color(0xFFD8EBE6)
    val ink = Color(0xFF163D3A)
    val subtle = Color(0xFF66837F)

    // With the platform default width turned off, the surface's fillMaxWidth and 24 dp horizontal
    // padding set the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            shadowElevation = 16.dp
        ) {
            // The padding is applied before verticalScroll, so the 20 dp inset stays fixed while
            // the content inside scrolls when it is taller than the screen.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // 顶部
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(brandMist),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_settings_about),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = brandDeep
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    // Taking the remaining width pushes the close button to the end of the header
                    // row, and long text wraps instead of overlapping it.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "商家管理 v$versionName",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = ink
                        )
                        Text(
                            text = "为农贸档口与小作坊，量身打造的移动端经营管理 App",
                            fontSize = 12.sp,
                            color = subtle
                        )
                    }
                    // The close icon and the bottom button both call onDismiss, so either one
                    // closes the dialog the same way.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "关闭",
                            tint = subtle,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                // A 1 dp box filled with the hair colour acts as the divider under the header.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(hair)
                )
                Spacer(modifier = Modifier.height(14.dp))

                // 我是谁 / 你需要先做的一件事
                Text(
                    text = "我是谁",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ink
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "经营管理助手专为农贸档口、小食坊、散装批发经营者设计：周期按天而非按月对账，常有赊欠关系，商品按公斤 / 件计。三个页面（工作台 / 公告 / 我的）覆盖每日经营的关键动作。",
                    fontSize = 12.sp,
                    color = subtle,
                    lineHeight = 18.sp
                )

                Spacer(modifier = Modifier.height(14.dp))

                // 三大功能入口
                Text(
                    text = "工作台里你能做什么",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = ink
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The three feature rows share the same colour arguments and differ only in icon,
                // title and description.
                IntroFeatureRow(
                    iconRes = R.drawable.heji_sale_quick_button,
                    title = "快速开单",
                    desc = "选商品、填数量、确认价格，金额自动算好，点一下就把流水写进系统。",
                    ink = ink,
                    subtle = subtle,
                    brandMist = brandMist
                )
                IntroFeatureRow(
                    iconRes = R.drawable.heji_sale_incremental_button,
                    title = "增量开单",
                    desc = "同一笔货已经开过单，这次又加了货？不用从头录，只把新增的部分补进那笔单里。",
                    ink = ink,
                    subtle = subtle,
                    brandMist = brandMist
                )
                IntroFeatureRow(
                    iconRes = R.drawable.heji_sale_faster_button,
                    title = "快速开单NEW",
                    desc = "把常卖的几款放进常用货架，一键开单，省掉每次找商品、算金额的来回。",
                    ink = ink,
                    subtle = subtle,
                    brandMist = brandMist
                )

                Spacer(modifier = Modifier.height(14.dp))

                // 风险 callout：初始化先建档
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFF7ED),
                    border = BorderStroke(0.5.dp, hair)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "⚠️🚨⚡", fontSize = 12.sp)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "推荐做法：先在设置 → 客户管理里添加一个样张客户，体验完整的开单、结算、对账流程。等熟悉流程后，再导入真实客户信息，就不会走弯路。",
                                fontSize = 12.sp,
                                color = Color(0xFF8A5A10),
                                lineHeight = 18.sp
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // 底部保障
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "🛡️", fontSize = 12.sp)
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = "账号安全：只有店铺管理员统一创建店员账号，店员不能自助注册。登录密码请妥善保管，不要共用。",
                        fontSize = 12.sp,
                        color = subtle,
                        lineHeight = 18.sp
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // CTA
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brandDeep)
                ) {
                    Text(
                        text = "知道了，从第一个样张客户开始",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White
                    )
                }
            }
        }
    }
}

/** IntroDialog 内的单个功能行：圆角图标 + 标题 + 描述 */
@Composable
private fun IntroFeatureRow(
    iconRes: Int,
    title: String,
    desc: String,
    ink: Color,
    subtle: Color,
    brandMist: Color
) {
    // The top alignment keeps the icon level with the title when the description wraps over
    // several lines.
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(brandMist),
            contentAlignment = Alignment.Center
        ) {
            // tint = Unspecified：保持图标原色
            Icon(
                painter = hejiPainter(iconRes),
                contentDescription = null,
                modifier = Modifier.size(27.dp),
                tint = Color.Unspecified
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Weighting the text column lets the description wrap within the width left after the 32
        // dp icon box and the 12 dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = ink
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = desc,
                fontSize = 12.sp,
                color = subtle,
                lineHeight = 18.sp
            )
        }
    }
}

/**
 * 格式化文件大小
 */
private fun formatFileSize(bytes: Long): String {
    // The thresholds are binary multiples of 1024, checked from the largest down, and format uses
    // the default locale for the decimal separator. Examples: 1023 is "1023 B", 1,536 is "2 KB"
    // (1.5 rounded to no decimals) and 1,610,612,736 is "1.50 GB".
    return when {
        bytes >= 1024 * 1024 * 1024 -> "%.2f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
        bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }
}
