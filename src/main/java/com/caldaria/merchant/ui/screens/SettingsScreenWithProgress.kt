/*
 * Builds the settings page and keeps all of its state as remembered locals that the header, the
 * cards and the dialogs share. When the signed-in user's id changes, an effect loads the user's
 * shop membership, then the shop name and the subscription status for that membership's shop, and
 * stores them for the account and shop cards. Backup and restore start from system document
 * pickers. Their callbacks reset the progress state, then launch a coroutine that calls
 * BackupRestoreManager with a reporter wrapping the progress state holders. Every dialog is drawn
 * after the page. Each one appears only while its boolean flag is true, and clicks set that flag
 * while the dialog's own buttons clear it.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.ui.LogoutDialog
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.sync.SmartSyncEngine
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import com.caldaria.merchant.di.ShopRepositoryEntryPoint
import com.caldaria.merchant.di.SubscriptionRepositoryEntryPoint
import com.caldaria.merchant.ui.components.BackupRestoreProgressDialog
import com.caldaria.merchant.ui.components.BackupSteps
import com.caldaria.merchant.ui.components.DetailedSyncProgressDialog
import com.caldaria.merchant.ui.components.RestoreSteps
import com.caldaria.merchant.ui.components.SyncItem
import com.caldaria.merchant.ui.components.SyncPhase
import com.caldaria.merchant.ui.components.SyncStatistics
import com.caldaria.merchant.ui.components.SyncStatusDialog
import com.caldaria.merchant.ui.components.SyncType
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.ui.theme.ThemeManager
import com.caldaria.merchant.ui.theme.ThemeMode
import com.caldaria.merchant.utils.AppLanguage
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.DeviceIdManager
import com.caldaria.merchant.utils.LanguageManager
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

/**
 * 带进度条的设置页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreenWithProgress(
    navController: NavController
) {
    // Used to look up the singleton managers and the Hilt entry points, to start the dialer, and
    // to recreate the Activity when it can be cast to one.
    val context = LocalContext.current
    // Scope tied to this composition. The restore, backup, delete, logout and password coroutines
    // launched from it are cancelled if the screen leaves composition while they are still
    // running.
    val scope = rememberCoroutineScope()
    val colors = AppTheme.colors
    // The dark-mode icon, label and switch read the theme that is actually being rendered through
    // this composition local, not the stored themeMode value.
    val isDarkTheme = LocalIsDarkTheme.current
    // Looked up on every recomposition instead of being remembered. Only its themeMode and
    // brandTheme flows and its two setters are used on this screen.
    val themeManager = ThemeManager.getInstance(context)
    val themeMode by themeManager.themeMode.collectAsState()
    // Decides which brand swatch gets the border and check mark. Choosing a swatch calls
    // setBrandTheme, and the new flow value moves the selection here.
    val brandTheme by themeManager.brandTheme.collectAsState()
    
    // 语言管理
    val languageManager = LanguageManager.getInstance(context)
    // Drives the highlighted language tile and the guard in each tile's click handler, so tapping
    // the language already in use does nothing.
    val currentLanguage by languageManager.currentLanguage.collectAsState()
    // Set to true only after a real language switch. Nothing on this screen sets it back to false,
    // so the restart banner stays until the Activity is recreated or the screen leaves
    // composition.
    var showLanguageChanged by remember { mutableStateOf(false) }
    
    // 认证相关
    val authRepository = remember {
        // remember has no keys, so the entry point is resolved once for the lifetime of this
        // composition. It is looked up through the application context because the accessor works
        // from the Application.
        EntryPointAccessors.fromApplication(context.applicationContext, AuthRepositoryEntryPoint::class.java).authRepository()
    }
    // The current user keys the loading effect, supplies the displayed name and phone, and is the
    // first thing checked by the delete-all-data handler.
    val currentUser by authRepository.currentUser.collectAsState()
    
    // 店铺/会员/订阅相关
    val shopMemberRepository = remember {
        // Repositories used only by the loading effect below, each resolved once in the same way
        // as the auth repository.
        EntryPointAccessors.fromApplication(context.applicationContext, ShopMemberRepositoryEntryPoint::class.java).shopMemberRepository()
    }
    val shopRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, ShopRepositoryEntryPoint::class.java).shopRepository()
    }
    val subscriptionRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, SubscriptionRepositoryEntryPoint::class.java).subscriptionRepository()
    }
    
    // 店铺/会员/订阅数据
    var currentMember by remember { mutableStateOf<ShopMember?>(null) }
    // An empty string hides the shop row, so a failed shop lookup shows nothing rather than a
    // blank row.
    var shopName by remember { mutableStateOf("") }
    // Nullable fields for the subscription card. A null plan name shows "-", and null remaining
    // days with a status other than expired shows an empty line.
    var subscriptionPlanName by remember { mutableStateOf<String?>(null) }
    var subscriptionStatus by remember { mutableStateOf<String?>(null) }
    var subscriptionEndDate by remember { mutableStateOf<Long?>(null) }
    var daysRemaining by remember { mutableStateOf<Int?>(null) }
    
    // 加载店铺和订阅数据
    LaunchedEffect(currentUser?.id) {
        // The membership is fetched first because both later queries need member.shopId. getOrNull
        // turns any failed Result into a silent skip of everything that depends on it.
        currentUser?.id?.let { userId ->
            shopMemberRepository.getMemberByUserId(userId).getOrNull()?.let { member ->
                currentMember = member
                // The shop and subscription lookups run one after the other, not in parallel. A
                // failure in the shop lookup does not stop the subscription lookup.
                shopRepository.getShopById(member.shopId).getOrNull()?.let { shop ->
                    shopName = shop.name
                }
                // A failed subscription lookup leaves all four subscription fields as they were,
                // null on the first load.
                subscriptionRepository.getSubscriptionStatus(member.shopId).getOrNull()?.let { response ->
                    subscriptionPlanName = response.plan?.displayName
                    // When isExpired is true, the stored status is replaced with the literal
                    // "expired", which is the exact string the subscription card compares against.
                    // Otherwise the status comes from the subscription and may be null.
                    subscriptionStatus = if (response.isExpired) "expired" else response.subscription?.status
                    // Later passed to java.util.Date, so it is read as milliseconds since the
                    // epoch.
                    subscriptionEndDate = response.subscription?.endDate
                    // Shown as remaining days only when the status is not "expired". For example,
                    // a value of 12 renders "剩余 12 天".
                    daysRemaining = response.daysRemaining
                }
            }
        }
    }
    
    // 对话框状态
    var showDialog by remember { mutableStateOf(false) }
    // The single message shared by the update, developer, delete-outcome and password-success
    // paths. Each one sets this text and then turns showDialog on.
    var dialogMessage by remember { mutableStateOf("") }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeleteAllDataDialog by remember { mutableStateOf(false) }
    // Stops the delete dialog from being dismissed while it is true, and disables its field and
    // buttons.
    var isDeleting by remember { mutableStateOf(false) }
    // What the user has typed in the delete confirmation field. It is cleared every time the
    // delete dialog closes, so reopening it starts with the confirm button disabled.
    var deleteConfirmText by remember { mutableStateOf("") }
    
    // 修改密码
    var showChangePasswordDialog by remember { mutableStateOf(false) }
    // The password fields are plain remembered strings. Closing the dialog in any way, or a
    // successful change, resets all three together with the error text.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // While it is true, the password dialog cannot be dismissed and its fields and buttons are
    // disabled.
    var isChangingPassword by remember { mutableStateOf(false) }
    // An empty string hides the error line. Any edit to any of the three fields clears it.
    var passwordError by remember { mutableStateOf("") }
    
    // 备份进度
    var showBackupProgress by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not only as a delegate, so the holder itself can be handed to
    // the progress reporter. The delegated var below reads and writes the same holder.
    val backupProgressState = remember { mutableStateOf(0f) }
    var backupProgress by backupProgressState
    // Starts with the text "准备备份...". The reset block in the create-backup callback does not touch
    // it, so a second run begins with the step text left from the previous run until the reporter
    // writes a new one.
    val backupCurrentStepState = remember { mutableStateOf("准备备份...") }
    var backupCurrentStep by backupCurrentStepState
    // Shown in the progress dialog together with backupSteps. It is reset to 0 at the start of
    // each backup.
    val backupStepIndexState = remember { mutableStateOf(0) }
    var backupStepIndex by backupStepIndexState
    // The complete and error flags select the dialog's final state. Either one being true also
    // makes the dialog dismissible, through the last argument of the dialog call.
    var backupComplete by remember { mutableStateOf(false) }
    var backupError by remember { mutableStateOf(false) }
    // Filled from result.message only when the backup reports failure. It is cleared when the next
    // backup starts, not when the dialog closes.
    var backupErrorMessage by remember { mutableStateOf("") }
    
    // 恢复进度
    var showRestoreProgress by remember { mutableStateOf(false) }
    // Restore progress mirrors the backup state. The progress, step and index holders are passed
    // as objects to RestoreProgressReporter.
    val restoreProgressState = remember { mutableStateOf(0f) }
    var restoreProgress by restoreProgressState
    // Like the backup step text, this text is not reset when a new restore starts.
    val restoreCurrentStepState = remember { mutableStateOf("准备恢复...") }
    var restoreCurrentStep by restoreCurrentStepState
    val restoreStepIndexState = remember { mutableStateOf(0) }
    var restoreStepIndex by restoreStepIndexState
    // Either flag being true makes the restore dialog dismissible. Its close lambda clears both
    // flags.
    var restoreComplete by remember { mutableStateOf(false) }
    var restoreError by remember { mutableStateOf(false) }
    var restoreErrorMessage by remember { mutableStateOf("") }
    
    // 同步进度
    var isUploading by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    // Gates SyncStatusDialog, and syncResult is the value that dialog receives.
    var showSyncStatus by remember { mutableStateOf(false) }
    var syncResult by remember { mutableStateOf<SmartSyncEngine.SyncResult?>(null) }
    // These two flags gate the upload and download progress dialogs near the end of the function.
    var showUploadProgress by remember { mutableStateOf(false) }
    var showDownloadProgress by remember { mutableStateOf(false) }

    // 详细同步状态
    var syncCurrentStep by remember { mutableStateOf("准备同步...") }
    var syncCurrentDetail by remember { mutableStateOf("") }
    var syncTotalProgress by remember { mutableStateOf(0f) }
    // Starts in SyncPhase.PREPARING and is passed straight to both detailed sync dialogs.
    var syncPhase by remember { mutableStateOf(SyncPhase.PREPARING) }
    // Reset to an empty list by either sync dialog's close lambda, together with the total
    // progress and the complete and error flags.
    var syncCompletedItems by remember { mutableStateOf(emptyList<SyncItem>()) }
    var syncIsComplete by remember { mutableStateOf(false) }
    var syncIsError by remember { mutableStateOf(false) }
    var syncErrorMessage by remember { mutableStateOf("") }

    // 同步统计
    val syncStatistics by remember { mutableStateOf(SyncStatistics()) }
    
    // 设备信息
    val deviceInfo = remember { DeviceIdManager.getDeviceInfo(context) }
    
    // 备份/恢复管理器
    val backupManager = remember { BackupRestoreManager(context) }
    
    // 构建备份步骤
    val backupSteps = remember { BackupSteps.getBackupSteps() }
    
    // 构建恢复步骤
    val restoreSteps = remember { RestoreSteps.getRestoreSteps() }
    
    // ==================== 文件选择器 ====================
    // 恢复文件选择器
    val restoreFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // A null uri means the picker was closed without a choice, and then nothing happens.
            // Otherwise all restore state is reset in the same frame the dialog is shown, so the
            // previous run's completed or failed look is not seen.
            showRestoreProgress = true
            restoreProgress = 0f
            restoreStepIndex = 0
            restoreComplete = false
            restoreError = false
            restoreErrorMessage = ""

            // The restore runs in the composition scope, so leaving the screen cancels it partway
            // through.
            scope.launch {
                // Suspends until the restore finishes. The reporter wraps the same progress, step
                // and index holders that the dialog reads, so anything it writes to them shows up
                // in the dialog.
                val result = backupManager.restoreFromBackup(
                    uri,
                    RestoreProgressReporter(restoreProgressState, restoreCurrentStepState, restoreStepIndexState)
                )
                // The result decides the final dialog state. On failure its message goes to the
                // error text. Neither branch touches the progress value, so it stays at whatever
                // the reporter last set.
                if (result.success) {
                    restoreComplete = true
                } else {
                    restoreError = true
                    restoreErrorMessage = result.message
                }
            }
        }
    }
    
    // 备份文件选择器
    val createBackupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip")
    ) { uri: Uri? ->
        if (uri != null) {
            // The same pattern as restore. A null uri from the create-document picker means the
            // user cancelled. Otherwise the state is reset and the dialog opened before the
            // coroutine starts.
            showBackupProgress = true
            backupProgress = 0f
            backupStepIndex = 0
            backupComplete = false
            backupError = false
            backupErrorMessage = ""

            // Cancelled with the composition scope, like restore.
            scope.launch {
                // The manager writes the backup to the uri the user chose in the picker, and
                // reports progress through the three wrapped holders.
                val result = backupManager.createFullBackup(
                    uri,
                    BackupProgressReporter(backupProgressState, backupCurrentStepState, backupStepIndexState)
                )
                // Success only sets the complete flag. Failure also copies result.message into the
                // error text shown by the dialog.
                if (result.success) {
                    backupComplete = true
                } else {
                    backupError = true
                    backupErrorMessage = result.message
                }
            }
        }
    }
    
    // ==================== UI ====================
    Box(modifier = Modifier.fillMaxSize().background(colors.pageBackground)) {
        // ✅✅✅ 紧凑渐变头部
        Box(
            modifier = Modifier.fillMaxWidth().height(220.dp)
                .background(Brush.linearGradient(colors = listOf(colors.gradientStart, colors.gradientEnd)))
        )
        
        // Draws over the 220dp gradient box behind it. The header's 60dp top padding keeps the
        // title on the gradient. The content column below paints pageBackground with rounded top
        // corners, so it covers the rest of the gradient as the page scrolls.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {
            // 头部
            Column(modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 60.dp, end = 24.dp, bottom = 32.dp)) {
                // Header title and subtitle come from string resources, drawn in white over the
                // gradient.
                Text(text = stringResource(R.string.nav_settings), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = stringResource(R.string.settings_subtitle), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
            }
            
            // Holds every card. The rounded top corners give the sheet edge where the gradient
            // ends.
            Column(modifier = Modifier.fillMaxWidth().background(colors.pageBackground, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).padding(horizontal = 16.dp, vertical = 8.dp)) {
                // ==================== 主题设置 ====================
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = colors.cardBackground), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
                    // Dark mode sits on the left and the brand swatches on the right, pushed apart
                    // by SpaceBetween.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 深色/浅色模式
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Both the icon and its tint follow the rendered theme, so they always
                            // match the switch's checked state.
                            Icon(
                                if (isDarkTheme) Icons.Default.DarkMode else Icons.Default.LightMode,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(if (isDarkTheme) 0xFFFFB74D else 0xFFFFA000)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = stringResource(if (isDarkTheme) R.string.settings_dark_mode else R.string.settings_light_mode),
                                color = colors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Toggling always stores an explicit DARK or LIGHT mode, so whatever
                            // mode was in effect before is replaced by one of those two.
                            Switch(
                                checked = isDarkTheme,
                                onCheckedChange = { checked ->
                                    themeManager.setThemeMode(if (checked) ThemeMode.DARK else ThemeMode.LIGHT)
                                },
                                modifier = Modifier.scale(0.8f),
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    checkedTrackColor = colors.primary,
                                    uncheckedThumbColor = Color.White,
                                    uncheckedTrackColor = colors.textTertiary
                                )
                            )
                        }
                        
                        // 品牌主题色
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The teal swatch. It is outlined and shows a check mark only while
                            // brandTheme is TEAL. Tapping it calls setBrandTheme, and the flow
                            // update moves the highlight here.
                            Box(
                                modifier = Modifier.size(28.dp).clip(CircleShape)
                                    .background(Brush.linearGradient(colors = listOf(Color(0xFF14B8A6), Color(0xFF0D9488))))
                                    .then(if (brandTheme == BrandTheme.TEAL) Modifier.border(2.dp, colors.textPrimary, CircleShape) else Modifier)
                                    .clickable { themeManager.setBrandTheme(BrandTheme.TEAL) },
                                contentAlignment = Alignment.Center
                            ) {
                                // The check mark is drawn only for the selected swatch, in white
                                // over the gradient.
                                if (brandTheme == BrandTheme.TEAL) {
                                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                }
                            }
                            // The violet swatch, built the same way as teal but bound to
                            // BrandTheme.VIOLET.
                            Box(
                                modifier = Modifier.size(28.dp).clip(CircleShape)
                                    .background(Brush.linearGradient(colors = listOf(Color(0xFFA18CD1), Color(0xFFFBC2EB))))
                                    .then(if (brandTheme == BrandTheme.VIOLET) Modifier.border(2.dp, colors.textPrimary, CircleShape) else Modifier)
                                    .clickable { themeManager.setBrandTheme(BrandTheme.VIOLET) },
                                contentAlignment = Alignment.Center
                            ) {
                                if (brandTheme == BrandTheme.VIOLET) {
                                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                }
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // ==================== 语言设置 ====================
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = colors.cardBackground), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
                    // Four language tiles in two rows of two. Each tile uses weight(1f), so the
                    // tiles in a row share its width equally.
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 12.dp)) {
                            Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.primary)
                            Spacer(modifier = Modifier.width(8.dp))
                            Column {
                                Text(text = stringResource(R.string.settings_language), color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                Text(text = stringResource(R.string.settings_language_hint), color = colors.textTertiary, fontSize = 11.sp)
                            }
                        }
                        
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The guard skips setLanguage and the restart banner when this
                            // language is already selected. The tile's fill and text colour follow
                            // currentLanguage.
                            Surface(
                                onClick = {
                                    if (currentLanguage != AppLanguage.CHINESE) {
                                        languageManager.setLanguage(AppLanguage.CHINESE)
                                        showLanguageChanged = true
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                color = if (currentLanguage == AppLanguage.CHINESE) colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                            ) {
                                // Shows the enum's displayName, not a string resource, so each
                                // language's label stays the same whatever the current locale is.
                                Text(
                                    text = AppLanguage.CHINESE.displayName,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                    color = if (currentLanguage == AppLanguage.CHINESE) colors.primary else colors.textPrimary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                            // The same pattern as the tile above, for AppLanguage.UYGHUR.
                            Surface(
                                onClick = {
                                    if (currentLanguage != AppLanguage.UYGHUR) {
                                        languageManager.setLanguage(AppLanguage.UYGHUR)
                                        showLanguageChanged = true
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                color = if (currentLanguage == AppLanguage.UYGHUR) colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                            ) {
                                Text(
                                    text = AppLanguage.UYGHUR.displayName,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                    color = if (currentLanguage == AppLanguage.UYGHUR) colors.primary else colors.textPrimary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The second row starts with AppLanguage.MONGOLIAN and uses the same
                            // guard and highlight rules.
                            Surface(
                                onClick = {
                                    if (currentLanguage != AppLanguage.MONGOLIAN) {
                                        languageManager.setLanguage(AppLanguage.MONGOLIAN)
                                        showLanguageChanged = true
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                color = if (currentLanguage == AppLanguage.MONGOLIAN) colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                            ) {
                                Text(
                                    text = AppLanguage.MONGOLIAN.displayName,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                    color = if (currentLanguage == AppLanguage.MONGOLIAN) colors.primary else colors.textPrimary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                            // The last tile, for AppLanguage.KAZAKH.
                            Surface(
                                onClick = {
                                    if (currentLanguage != AppLanguage.KAZAKH) {
                                        languageManager.setLanguage(AppLanguage.KAZAKH)
                                        showLanguageChanged = true
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                color = if (currentLanguage == AppLanguage.KAZAKH) colors.primary.copy(alpha = 0.12f) else colors.surfaceBackground
                            ) {
                                Text(
                                    text = AppLanguage.KAZAKH.displayName,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                    color = if (currentLanguage == AppLanguage.KAZAKH) colors.primary else colors.textPrimary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        
                        // 语言切换后的重启提示
                        if (showLanguageChanged) {
                            Spacer(modifier = Modifier.height(12.dp))
                            // The restart banner appears below the tiles once any real language
                            // switch has happened on this screen.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                color = colors.warning.copy(alpha = 0.1f)
                            ) {
                                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(text = "语言已切换，重启应用后完全生效", color = colors.warning, fontSize = 11.sp, modifier = Modifier.weight(1f))
                                    // The safe cast makes the button do nothing when the
                                    // composition context is not an Activity. When it is one,
                                    // recreate rebuilds the screen, and this composition's state
                                    // is created again from scratch.
                                    TextButton(onClick = { (context as? Activity)?.recreate() }) {
                                        Text(text = "立即重启", color = colors.warning, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // ==================== 账户信息 ====================
                SettingsSectionThemed(stringResource(R.string.settings_account), Icons.Default.Person, colors) {
                    // The account card shows the avatar, the name with a role badge, the phone
                    // number and the shop name, followed by the password and logout entries.
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = colors.cardBackground), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            // 用户信息
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                                // The avatar is always the same generic person icon on a
                                // primary-to-secondary gradient. No user image is loaded.
                                Box(
                                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Brush.linearGradient(colors = listOf(colors.primary, colors.secondary))),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Icons.Default.Person, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The name falls back from nickName to userName, and then
                                        // to the literal "用户" when both are null or no user is
                                        // signed in.
                                        Text(text = currentUser?.nickName ?: currentUser?.userName ?: "用户", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                        
                                        // 角色标签
                                        currentMember?.let { member ->
                                            val (roleText, roleBg, roleColor) = when (member.role) {
                                                "OWNER" -> Triple("所有者", colors.primary, Color.White)
                                                "MANAGER" -> Triple("管理员", colors.primary, Color.White)
                                                "STAFF" -> Triple("员工", colors.primary, Color.White)
                                                "VIEWER" -> Triple("观察者", colors.primary, Color.White)
                                                else -> Triple(member.roleDisplayName, colors.primary, Color.White)
                                            }
                                            // The role mapping above turns OWNER, MANAGER, STAFF
                                            // and VIEWER into fixed labels, so "MANAGER" becomes
                                            // "管理员". Any other role shows member.roleDisplayName.
                                            // All roles use the same primary background and white
                                            // text.
                                            Spacer(Modifier.width(6.dp))
                                            Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(roleBg).padding(horizontal = 6.dp, vertical = 1.dp)) {
                                                Text(text = roleText, color = roleColor, fontSize = 9.sp, fontWeight = FontWeight.Medium)
                                            }
                                        }
                                    }
                                    // A missing user or phone number gives an empty line, not a
                                    // hidden one.
                                    Text(text = currentUser?.phone ?: "", color = colors.textTertiary, fontSize = 11.sp)
                                }
                            }
                            
                            // 店铺信息
                            if (currentMember != null && shopName.isNotEmpty()) {
                                // Shown only after both the membership and a non-empty shop name
                                // have loaded.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth().background(colors.surfaceBackground, RoundedCornerShape(10.dp)).padding(8.dp)
                                ) {
                                    Icon(Icons.Default.Store, null, Modifier.size(14.dp), tint = colors.primary)
                                    Spacer(Modifier.width(6.dp))
                                    Text(text = shopName, color = colors.textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            
                            // The lambda only opens the change-password dialog defined at the end
                            // of this function.
                            SettingsItem(
                                "修改密码",
                                "修改登录密码",
                                Icons.Default.Lock,
                                { showChangePasswordDialog = true },
                                colors.primary,
                                colors.primary.copy(alpha = 0.1f)
                            )
                            // Opens the logout confirmation. The red colour values here match the
                            // ones used in the danger section.
                            SettingsItem(
                                "退出登录",
                                "退出当前账号",
                                Icons.Default.ExitToApp,
                                { showLogoutDialog = true },
                                Color(0xFFD32F2F),
                                Color(0xFFD32F2F).copy(alpha = 0.1f)
                            )
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // ==================== 店铺管理 ====================
                SettingsSection(stringResource(R.string.settings_shop_manage), Icons.Default.Store) {
                    // The subscription card. The whole row is tappable.
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = colors.cardBackground), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
                        // Tapping anywhere on the row navigates to the "subscription" route.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { navController.navigate("subscription") }.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // "-" is shown until the subscription load succeeds with a plan
                                // that has a display name.
                                Text(text = subscriptionPlanName ?: "-", color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(2.dp))
                                // Compares with the literal stored by the loading effect when
                                // response.isExpired is true.
                                val isExpired = subscriptionStatus == "expired"
                                // Expired takes priority over the day count. A non-expired plan
                                // with daysRemaining 12 shows "剩余 12 天". When both are unknown, an
                                // empty Text is still laid out.
                                val expiryText = when {
                                    isExpired -> "订阅已过期"
                                    daysRemaining != null -> "剩余 $daysRemaining 天"
                                    else -> ""
                                }
                                Text(text = expiryText, color = if (isExpired) colors.error else colors.textTertiary, fontSize = 11.sp)
                                // Shown only when an end date was loaded. It is formatted as
                                // year-month-day using the device's default locale.
                                subscriptionEndDate?.let { endDate ->
                                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                                    Text(text = "到期时间: ${sdf.format(java.util.Date(endDate))}", color = colors.textTertiary, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // ==================== 数据管理 ====================
                SettingsSection(appString(R.string.settings_data_mgmt), Icons.Default.Storage) {
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = colors.cardBackground), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
                        // 创建备份
                        SettingsItem(
                            "创建备份",
                            "将数据导出为备份文件",
                            Icons.Default.Storage,
                            { createBackupLauncher.launch("caldaria_backup_${java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault()).format(java.util.Date())}.zip") },
                            colors.primary,
                            colors.primary.copy(alpha = 0.1f)
                        )
                        // 恢复备份
                        SettingsItem(
                            "恢复备份",
                            "从备份文件恢复数据",
                            Icons.Default.Storage,
                            { restoreFileLauncher.launch(arrayOf("*/*")) },
                            colors.primary,
                            colors.primary.copy(alpha = 0.1f)
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // ==================== 关于 ====================
                SettingsSection(appString(R.string.auto_l10n_bed172efc953), Icons.Default.Info) {
                    // Tapping only shows a fixed message through the shared info dialog. This
                    // handler makes no network or store call.
                    SettingsItem(
                        appString(R.string.auto_l10n_e8427b83eac5),
                        appString(R.string.auto_l10n_53f45d64d325),
                        Icons.Outlined.Update,
                        {
                            // The message is set before the flag, in the same handler, so the
                            // dialog opens already showing this text.
                            dialogMessage = "当前已是最新版本"
                            showDialog = true
                        },
                        Color(0xFF66BB6A),
                        Color(0xFFE8F5E9)
                    )
                    // Like the update entry, this only fills the shared info dialog with a fixed
                    // message.
                    SettingsItem(
                        appString(R.string.settings_developer),
                        appString(R.string.auto_l10n_9ae402d2a099),
                        Icons.Outlined.Code,
                        {
                            dialogMessage = "开发者选项暂未开放"
                            showDialog = true
                        },
                        Color(0xFFFFA726),
                        Color(0xFFFFF3E0)
                    )
                    // The support entry opens the system dialer.
                    SettingsItem(
                        appString(R.string.auto_l10n_57a1abed9461),
                        appString(R.string.auto_l10n_fa8ff41870b3),
                        Icons.Outlined.Phone,
                        {
                            // The ACTION_DIAL intent carries no number, so the dialer opens with
                            // an empty input. NEW_TASK allows the start even when the context is
                            // not an Activity.
                            try {
                                context.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: ActivityNotFoundException) {
                                // No dialer app is available on this device.
                            }
                        },
                        colors.primary,
                        colors.primary.copy(alpha = 0.1f)
                    )
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // ==================== 危险操作 ====================
                SettingsSection(appString(R.string.auto_l10n_0ca449186da1), Icons.Default.Warning) {
                    // The danger section uses the error background and a red border, so the delete
                    // entry stands apart from the other cards.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.errorBg),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, Color(0xFFFFCDD2))
                    ) {
                        // Tapping the row only opens the typed-confirmation dialog. Nothing is
                        // deleted here.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { showDeleteAllDataDialog = true }.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFD32F2F), modifier = Modifier.size(20.dp))
                            Spacer(modifier = Modifier.width(12.dp))
                            Text("删除所有数据", color = Color(0xFFD32F2F), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                
                // Leaves 80dp of extra scroll room below the last card.
                Spacer(modifier = Modifier.height(80.dp))
            }
        }
    }
        
    // ==================== 对话框 ====================
    
    // 删除所有数据对话框
    if (showDeleteAllDataDialog) {
        // Outside taps and the back gesture close the dialog and clear the typed text, but only
        // while isDeleting is false.
        AlertDialog(
            onDismissRequest = {
                if (!isDeleting) {
                    showDeleteAllDataDialog = false
                    deleteConfirmText = ""
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The handler calls no repository. It only chooses which message to
                            // show in the shared dialog, and checks are made in order: signed-in
                            // user first, then OWNER role.
                            isDeleting = true
                            val member = currentMember
                            // With a signed-in STAFF member this gives "只有店主可以删除所有数据". With a null
                            // membership it gives the same text. Only an OWNER reaches the last
                            // branch.
                            dialogMessage = when {
                                currentUser == null -> "请先登录"
                                member == null || member.role != "OWNER" -> "只有店主可以删除所有数据"
                                else -> "请联系客服删除店铺数据"
                            }
                            isDeleting = false
                            showDeleteAllDataDialog = false
                            deleteConfirmText = ""
                            // The delete dialog closes and its text is cleared before the shared
                            // info dialog opens with the chosen message.
                            showDialog = true
                        }
                    },
                    enabled = deleteConfirmText == "确认删除" && !isDeleting,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                ) {
                    // The label follows isDeleting. The button is enabled only when the typed text
                    // equals "确认删除" exactly and no deletion is in progress.
                    Text(if (isDeleting) "删除中..." else "确认删除")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDeleteAllDataDialog = false
                        deleteConfirmText = ""
                    },
                    enabled = !isDeleting
                ) {
                    // Cancel is disabled while isDeleting is true, matching the dismiss guard.
                    Text("取消")
                }
            },
            title = { Text("删除所有数据") },
            text = {
                Column {
                    // The explanatory lines come from string resources and are drawn in a fixed
                    // order: a heading, four grey lines, then a red warning above the input.
                    Text(appString(R.string.auto_l10n_dde938bbd15b), color = colors.textPrimary, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(appString(R.string.auto_l10n_5d67be7d742b), color = Color(0xFF666666))
                    Text(appString(R.string.auto_l10n_c79908744f35), color = Color(0xFF666666))
                    Text(appString(R.string.auto_l10n_2429fb9aedfb), color = Color(0xFF666666))
                    Text(appString(R.string.auto_l10n_ceceacf99798), color = Color(0xFF666666))
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(appString(R.string.auto_l10n_f958bb615462), color = Color(0xFFD32F2F), fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(8.dp))
                    // An exact string match is required, so leading or trailing spaces keep the
                    // confirm button disabled. The field is locked while isDeleting is true.
                    OutlinedTextField(
                        value = deleteConfirmText,
                        onValueChange = { deleteConfirmText = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isDeleting,
                        placeholder = { Text("确认删除") },
                        singleLine = true
                    )
                }
            }
        )
    }
    
    // 退出登录对话框
    if (showLogoutDialog) {
        // The first lambda logs out, and the second only hides the dialog.
        LogoutDialog(
            {
                // logout suspends. The dialog is hidden afterwards, and the Activity is then
                // recreated when the context is one, so the whole screen rebuilds without the old
                // user's state.
                scope.launch {
                    authRepository.logout()
                    showLogoutDialog = false
                    (context as? Activity)?.recreate()
                }
            },
            { showLogoutDialog = false }
        )
    }
    
    // 备份进度对话框
    BackupRestoreProgressDialog(
        showBackupProgress,
        appString(R.string.auto_l10n_f4587bf8b208),
        backupCurrentStep,
        backupProgress,
        5,
        backupStepIndex,
        backupSteps,
        backupComplete,
        backupError,
        backupErrorMessage,
        {
            // Closing clears the progress value and both outcome flags. The step index and error
            // text are reset when the next backup starts. The dialog can be closed only once
            // backupComplete or backupError is true.
            showBackupProgress = false
            backupProgress = 0f
            backupComplete = false
            backupError = false
        },
        backupComplete || backupError
    )
    
    // 恢复进度对话框
    BackupRestoreProgressDialog(
        showRestoreProgress,
        appString(R.string.settings_restore),
        restoreCurrentStep,
        restoreProgress,
        5,
        restoreStepIndex,
        restoreSteps,
        restoreComplete,
        restoreError,
        restoreErrorMessage,
        {
            // The same close behaviour for restore. It can be dismissed only after restoreComplete
            // or restoreError is true.
            showRestoreProgress = false
            restoreProgress = 0f
            restoreComplete = false
            restoreError = false
        },
        restoreComplete || restoreError
    )
    
    // 同步结果对话框
    SyncStatusDialog(showSyncStatus, { showSyncStatus = false }, syncResult)
    
    // 上传进度对话框
    DetailedSyncProgressDialog(
        showUploadProgress,
        SyncType.UPLOAD,
        syncCurrentStep,
        syncCurrentDetail,
        syncTotalProgress,
        syncPhase,
        syncCompletedItems,
        syncIsComplete,
        syncIsError,
        syncErrorMessage,
        syncStatistics,
        {
            // The upload and download dialogs share every sync variable, so closing this one also
            // clears what the download dialog would show. The step text, detail and error message
            // are not reset here.
            showUploadProgress = false
            syncCompletedItems = emptyList()
            syncTotalProgress = 0f
            syncIsComplete = false
            syncIsError = false
        },
        syncIsComplete || syncIsError
    )
    
    // 下载进度对话框
    DetailedSyncProgressDialog(
        showDownloadProgress,
        SyncType.DOWNLOAD,
        syncCurrentStep,
        syncCurrentDetail,
        syncTotalProgress,
        syncPhase,
        syncCompletedItems,
        syncIsComplete,
        syncIsError,
        syncErrorMessage,
        syncStatistics,
        {
            // The download close lambda clears the same shared fields as the upload one.
            showDownloadProgress = false
            syncCompletedItems = emptyList()
            syncTotalProgress = 0f
            syncIsComplete = false
            syncIsError = false
        },
        syncIsComplete || syncIsError
    )
    
    // 消息提示对话框
    if (showDialog) {
        // The shared info dialog. Closing it in either way only clears showDialog, and
        // dialogMessage keeps its last text until a later handler overwrites it.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(
                    onClick = { showDialog = false },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF14B8A6))
                ) {
                    // The confirm button only closes the dialog. No action is tied to any
                    // particular message.
                    Text("确定")
                }
            },
            title = { Text("提示") },
            text = { Text(dialogMessage) }
        )
    }
    
    // 修改密码对话框
    if (showChangePasswordDialog) {
        // Dismissing is ignored while a change is running. Otherwise all three fields and the
        // error are cleared, so reopening starts empty.
        AlertDialog(
            onDismissRequest = {
                if (!isChangingPassword) {
                    showChangePasswordDialog = false
                    oldPassword = ""
                    newPassword = ""
                    confirmPassword = ""
                    passwordError = ""
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        when {
                            // Checks run in order and only the first failure is shown. Old "a"
                            // with new "   " gives "请输入新密码", because isBlank treats whitespace as
                            // empty. There is no length rule here.
                            oldPassword.isBlank() -> passwordError = "请输入原密码"
                            newPassword.isBlank() -> passwordError = "请输入新密码"
                            newPassword != confirmPassword -> passwordError = "两次输入的密码不一致"
                            else -> scope.launch {
                                // Set before the suspend call, which disables the inputs and
                                // buttons and shows "修改中..." until the result arrives.
                                isChangingPassword = true
                                // changePassword returns a Kotlin Result, and the branches below
                                // read it through isSuccess and exceptionOrNull.
                                val result = authRepository.changePassword(oldPassword, newPassword)
                                isChangingPassword = false
                                // On success the fields are cleared and this dialog closes, then
                                // the shared info dialog confirms the change.
                                if (result.isSuccess) {
                                    showChangePasswordDialog = false
                                    oldPassword = ""
                                    newPassword = ""
                                    confirmPassword = ""
                                    passwordError = ""
                                    dialogMessage = "密码修改成功"
                                    showDialog = true
                                } else {
                                    // On failure the dialog stays open with the typed values kept,
                                    // and shows the exception's message, or "密码修改失败" when there is
                                    // none.
                                    passwordError = result.exceptionOrNull()?.message ?: "密码修改失败"
                                }
                            }
                        }
                    },
                    enabled = !isChangingPassword,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8E24AA))
                ) {
                    // The confirm button is disabled only while a change is in flight. Validation
                    // errors leave it enabled.
                    Text(if (isChangingPassword) "修改中..." else "确认修改")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showChangePasswordDialog = false
                        oldPassword = ""
                        newPassword = ""
                        confirmPassword = ""
                        passwordError = ""
                    },
                    enabled = !isChangingPassword
                ) {
                    Text("取消")
                }
            },
            title = { Text("修改密码") },
            text = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each field's onValueChange also clears passwordError, so an earlier message
                    // disappears as soon as the user edits any field.
                    OutlinedTextField(
                        value = oldPassword,
                        onValueChange = {
                            oldPassword = it
                            passwordError = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isChangingPassword,
                        label = { Text("原密码") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = colors.textTertiary) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    // The new-password field is masked in the same way. Its value is compared
                    // as-is with the confirmation field.
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = {
                            newPassword = it
                            passwordError = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isChangingPassword,
                        label = { Text("新密码") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = colors.textTertiary) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    // The confirmation is only compared for equality with newPassword during
                    // validation. It is never sent to the repository.
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = {
                            confirmPassword = it
                            passwordError = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isChangingPassword,
                        label = { Text("确认新密码") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = colors.textTertiary) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    // The error line is drawn only while passwordError is non-empty. It is set by
                    // validation or by a failed change.
                    if (passwordError.isNotEmpty()) {
                        Text(passwordError, color = Color(0xFFD32F2F), fontSize = 12.sp)
                    }
                    // A fixed hint from a string resource, always shown under the fields.
                    Text(appString(R.string.auto_l10n_3bbd0a841187), color = colors.textTertiary, fontSize = 11.sp)
                }
            }
        )
    }
}
