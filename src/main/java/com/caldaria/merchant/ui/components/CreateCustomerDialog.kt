/*
 * Shows a full-screen form for creating a customer: name, phone, ID number, address, preset tags,
 * a VIP level and an optional avatar from the gallery or the camera. All form values live in
 * remembered Compose state inside CreateCustomerDialog. The save button runs validateForm and,
 * only when it passes, hands a snapshot of the values to CreateCustomerAction, together with the
 * subscription limit checker and the two states that drive the limit dialog. The avatar goes
 * through a small source picker, then either the content picker or the camera, asking for the
 * camera permission first when it is missing. The three private composables at the end draw the
 * text fields, tag chips and VIP chips, and they report every change back through callbacks.
 */
package com.caldaria.merchant.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.isValidCustomerIdentity
import com.caldaria.merchant.data.repository.CustomerVipSettingsRepository
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import java.io.File

/**
 * The form state is kept with remember, so it survives recomposition but is lost once the dialog
 * leaves composition. The avatar source picker and the limit dialog are siblings of the main
 * Dialog, and each is shown by its own boolean flag.
 */
@Composable
/**
 * 创建客户对话框。
 * 固定展示姓名、电话与地址。
 *
 * @param onDismiss 关闭对话框。
 * @param onCustomerCreated 客户创建成功后的回调。
 * @param controller 页面导航控制器。
 */
fun CreateCustomerDialog(
    onDismiss: () -> Unit,
    onCustomerCreated: (Customer) -> Unit,
    controller: NavController? = null
) {
    // Used for toasts, permission checks, the FileProvider URI, the image request and the cache
    // directory of the photo file.
    val context = LocalContext.current
    // Remembered so that one checker, with its repository, is kept across recompositions instead
    // of being rebuilt on every pass.
    val limitChecker = remember { SubscriptionLimitChecker(SubscriptionRepository()) }
    // Kept as a state object, not only as a delegate, because the object itself is passed to
    // CreateCustomerAction. The delegated var below reads and writes the same state, so a true
    // written into it from either side opens the limit dialog at the end of this function.
    val showLimitDialogState = remember { mutableStateOf(false) }
    var showLimitDialog by showLimitDialogState
    // Same pattern as the flag above: this state object is shared with CreateCustomerAction, and
    // its text becomes the message of the limit dialog.
    val limitMessageState = remember { mutableStateOf("") }
    var limitMessage by limitMessageState

    // Tied to this composition, so coroutines started in it by CreateCustomerAction are cancelled
    // when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val vipSettings by CustomerVipSettingsRepository.settings.collectAsState()

    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var idCardNumber by remember { mutableStateOf("") }
    // A null error means the field is valid. A non-null text appears under its field and also
    // turns on the summary warning row.
    var nameError by remember { mutableStateOf<String?>(null) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var addressError by remember { mutableStateOf<String?>(null) }
    // Ordered by the order of taps, because the tag selector appends newly chosen tags to the end.
    var customerTags by remember { mutableStateOf<List<String>>(emptyList()) }
    var customTagInput by remember { mutableStateOf("") }
    var showCustomTagInput by remember { mutableStateOf(false) }
    // Each new customer starts at NONE until a chip is tapped.
    var customerVipLevel by remember { mutableStateOf(CustomerVipLevel.NONE) }
    // These are the only tags the selector offers. The list is rebuilt on each recomposition, but
    // its contents never change.
    val presetTags = listOf("批发商", "零售商", "老客户", "新客户", "重要客户")

    // 加载当前店铺的 VIP 设置
    LaunchedEffect(Unit) {
        // The key is Unit, so both calls run once, in this order, each time the dialog enters
        // composition. A recomposition does not run them again.
        CustomerVipSettingsRepository.loadForCurrentShop()
        CustomerVipSettingsRepository.refresh()
    }

    // Controls the avatar source dialog. Tapping the avatar sets it to true, and each choice in
    // that dialog sets it back to false.
    var showImagePicker by remember { mutableStateOf(false) }
    // Null means no avatar, and the camera icon is drawn instead. In the camera flow it is set to
    // the target file's URI before the picture is taken.
    var avatarUri by remember { mutableStateOf<Uri?>(null) }

    // GetContent returns null when the user backs out, so a cancelled pick keeps the avatar that
    // was there before.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri -> if (uri != null) avatarUri = uri }
    )

    // TakePicture writes into the URI it is launched with, and avatarUri already holds that URI,
    // so success needs no further step. On failure or cancel the avatar is cleared, so the preview
    // does not point at a file that was never written.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { success -> if (!success) { avatarUri = null } }
    )

    // Read once when the dialog is first composed. After that it changes only through the
    // permission request result below.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The photo target waiting for the permission answer. It is set only when the camera is chosen
    // without the permission.
    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }

    // On grant the camera starts with the URI stashed before the request; on denial the avatar is
    // reset and a toast is shown. pendingPhotoUri is cleared in both cases so a later grant cannot reuse a stale
    // target.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasCameraPermission.value = isGranted
            if (isGranted && pendingPhotoUri != null) { takePictureLauncher.launch(pendingPhotoUri!!) }
            else if (!isGranted) { avatarUri = null; Toast.makeText(context, appString(R.string.profile_camera_permission), Toast.LENGTH_LONG).show() }
            pendingPhotoUri = null
        }
    )

    // 颜色定义
    val colors = AppTheme.colors
    val primaryTeal = colors.primary
    val accentTeal = colors.primaryLight
    val secondaryColor = colors.secondary
    val accentOrange = Color(0xFFF59E0B)
    val accentPurple = Color(0xFF8B5CF6)
    val accentBlue = Color(0xFF3B82F6)
    val accentPink = Color(0xFFEC4899)
    val textPrimary = colors.textPrimary
    val textSecondary = colors.textSecondary
    val textMuted = colors.textTertiary
    val cardWhite = colors.cardBackground
    val errorRed = colors.error
    val pageBackground = colors.pageBackground

    // 验证表单
    fun validateForm(): Boolean {
        // The identity check runs first. When it fails, the method returns after a toast and never
        // reaches the name, phone and address checks, so their error texts keep whatever they held
        // before.
        if (!isValidCustomerIdentity(idCardNumber)) {
            Toast.makeText(context, context.getString(R.string.customer_identity_invalid), Toast.LENGTH_SHORT).show()
            return false
        }
        // Every remaining check runs even after one fails, so all three fields show their errors
        // after a single tap on save.
        var valid = true
        if (name.isBlank()) { nameError = "客户名称不能为空"; valid = false } else { nameError = null }
        // A blank value gets the empty message. Otherwise the whole string must be eleven digits,
        // starting with 1 and then a digit from 3 to 9. For example, 13812345678 passes,
        // 12812345678 fails on the second digit, and 1381234567 fails with only ten digits.
        // Surrounding spaces also fail, because matches needs the entire string to fit.
        if (phone.isBlank()) { phoneError = "联系电话不能为空"; valid = false }
        else if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) { phoneError = "请输入有效的手机号码"; valid = false }
        else { phoneError = null }
        // The address only has to be non-blank; its content is not checked any further.
        if (address.isBlank()) { addressError = "地址不能为空"; valid = false } else { addressError = null }
        return valid
    }

    // 保存：表单通过校验后，由 CreateCustomerAction 检查订阅限制并创建客户
    fun saveCustomer() {
        // A failed validation stops here, so nothing is created and no limit check runs.
        if (!validateForm()) return
        // The form values are wrapped in new state holders that hold copies taken at the moment of
        // saving, while the limit message and limit flag are the shared states from above.
        // onDismiss is not passed to the action, so saving never closes this dialog by itself. The
        // resulting object is invoked at once by the trailing parentheses.
        CreateCustomerAction(
            scope, context,
            mutableStateOf(idCardNumber), mutableStateOf(name), mutableStateOf(""),
            mutableStateOf(phone), mutableStateOf(""), mutableStateOf(address), mutableStateOf(""),
            limitChecker, limitMessageState, showLimitDialogState,
            mutableStateOf(avatarUri), mutableStateOf(customerTags), mutableStateOf(customerVipLevel),
            onCustomerCreated
        )()
    }

    // With usePlatformDefaultWidth set to false, the Surface inside can fill the whole screen
    // instead of the platform's default dialog width. A back press or outside tap calls onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        val dialogScrollState = rememberScrollState()

        // 对话框入场动画
        var contentShown by remember { mutableStateOf(false) }
        // contentShown starts false and is flipped after the first composition. AnimatedVisibility
        // therefore sees a change from false to true and plays its enter animation; starting at
        // true would show the content with no animation.
        LaunchedEffect(Unit) {
            contentShown = true
        }

        // 头像预览动画
        val infiniteTransition = rememberInfiniteTransition(label = "avatar")
        // Moves from 1.0 to 1.05 over 1500 ms and back again, endlessly. The avatar circle uses it
        // as its scale, so the circle gently pulses.
        val avatarPulse by infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.05f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = EaseInOutCubic),
                repeatMode = RepeatMode.Reverse
            ),
            label = "avatarScale"
        )
        val gradientShift by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(3000, easing = LinearEasing),
                repeatMode =  RepeatMode.Reverse
            ),
            label = "gradient"
        )

        // 对话框主容器，占满屏幕
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            color = pageBackground
        ) {
            // The content fades in over 300 ms while growing from 95 percent of its size, and it
            // shrinks back the same way over 200 ms on exit.
            AnimatedVisibility(
                visible = contentShown,
                enter = fadeIn(animationSpec = tween(300)) + scaleIn(initialScale = 0.95f),
                exit = fadeOut(animationSpec = tween(200)) + scaleOut(targetScale = 0.95f)
            ) {
                // The padding comes after verticalScroll, so the 32 dp bottom gap is part of the
                // scrolled content and is reached at the end of the scroll.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(dialogScrollState)
                        .padding(bottom = 32.dp)
                ) {
                    // 顶部导航栏
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = cardWhite,
                        shadowElevation = 0.dp
                    ) {
                        // SpaceBetween puts Cancel at the left edge, the title in the middle and
                        // Save at the right edge.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Cancel only calls onDismiss. Nothing is validated or saved, and all
                            // typed values are dropped with the composition.
                            TextButton(onClick = onDismiss) {
                                Text(text = stringResource(R.string.cancel), color = textMuted)
                            }
                            Text(
                                text = "创建客户",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = textPrimary
                            )
                            // Runs validation and then, only if it passes, the create action.
                            TextButton(onClick = { saveCustomer() }) {
                                Text(text = stringResource(R.string.btn_save), color = primaryTeal, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // 头像选择区域
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Scale is the first modifier on the avatar circle, so the pulse enlarges
                        // the whole circle, its shadow and its tap area together. A tap opens the
                        // source picker.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // 头像选择器
                            Box(
                                modifier = Modifier
                                    .scale(avatarPulse)
                                    .size(100.dp)
                                    .clip(CircleShape)
                                    .shadow(
                                        elevation = 8.dp,
                                        ambientColor = primaryTeal.copy(alpha = 0.15f),
                                        spotColor = primaryTeal.copy(alpha = 0.25f),
                                        shape = CircleShape
                                    )
                                    .background(primaryTeal.copy(alpha = 0.12f), CircleShape)
                                    .clickable { showImagePicker = true },
                                contentAlignment = Alignment.Center
                            ) {
                                // A chosen or captured image is cropped into a 96 dp circle inside
                                // the 100 dp ring. Without one, the camera icon stands in for it.
                                if (avatarUri != null) {
                                    AsyncImage(
                                        model = ImageRequest.Builder(context).data(avatarUri)
                                            .crossfade(true).build(),
                                        contentDescription = appString(R.string.profile_avatar_cd),
                                        modifier = Modifier.size(96.dp).clip(CircleShape),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Rounded.CameraAlt,
                                        contentDescription = appString(R.string.profile_avatar_cd),
                                        tint = primaryTeal,
                                        modifier = Modifier.size(40.dp)
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(12.dp))

                            // These two lines of helper text stay the same whether or not an
                            // avatar has been chosen.
                            Text(
                                text = "点击添加客户头像",
                                fontSize = 13.sp,
                                color = textSecondary
                            )

                            Text(
                                text = "建立客户档案",
                                fontSize = 11.sp,
                                color = textMuted,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                    }

                    // 表单内容区
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(1.dp, primaryTeal.copy(alpha = 0.12f)),
                        colors = CardDefaults.cardColors(containerColor = cardWhite),
                        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                    ) {
                        // Each editable field clears its own error on every change, so its
                        // message, and the summary row once all three are clear, disappear on the
                        // next keystroke. The ID field has no error slot, because its check
                        // reports through a toast.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // 客户姓名输入
                            CustomerInputField(
                                modifier = Modifier.fillMaxWidth(),
                                label = "客户姓名",
                                icon = Icons.Rounded.Person,
                                value = name,
                                onValueChange = { name = it; nameError = null },
                                placeholder = "请输入客户姓名",
                                error = nameError
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            // 客户手机号码输入
                            CustomerInputField(
                                label = "联系电话",
                                icon = Icons.Rounded.Phone,
                                value = phone,
                                onValueChange = { phone = it; phoneError = null },
                                placeholder = "请输入手机号码",
                                keyboardType = KeyboardType.Phone,
                                error = phoneError
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            // 客户身份证号码输入
                            CustomerInputField(
                                label = "身份证号码",
                                icon = Icons.Rounded.Person,
                                value = idCardNumber,
                                onValueChange = { idCardNumber = it },
                                placeholder = "请输入18位身份证号码（仅系统更新时生效）",
                                keyboardType = KeyboardType.Text
                            )

                            // Tells the user how the ID number is handled. The text is fixed and
                            // shown whatever was typed into the field.
                            Text(
                                text = "身份证号码将在系统更新时压缩同步，不会在创建客户时即时保存。",
                                fontSize = 11.sp,
                                color = textMuted,
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp)
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            // 客户地址输入
                            CustomerInputField(
                                label = "地址",
                                icon = Icons.Rounded.LocationOn,
                                value = address,
                                onValueChange = { address = it; addressError = null },
                                placeholder = "请输入具体地址",
                                error = addressError,
                                isLarge = true
                            )

                            // 标签选择
                            Spacer(modifier = Modifier.height(16.dp))

                            // Heading for the tag chips below.
                            Text(
                                text = "客户标签",
                                fontSize = 12.sp,
                                color = textSecondary,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp),
                                textAlign = TextAlign.Center
                            )

                            // Receives the current list and replaces it with the list the selector
                            // builds on each tap.
                            CustomerTagSelector(
                                selectedTags = customerTags,
                                onTagsChange = { customerTags = it },
                                presetTags = presetTags
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            Text(
                                text = "客户VIP等级",
                                fontSize = 12.sp,
                                color = textSecondary,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp),
                                textAlign = TextAlign.Center
                            )

                            // Single choice: tapping a chip makes its level the selection. Tapping
                            // the chosen chip again keeps it selected, because there is no way to
                            // deselect.
                            CustomerVipSelector(
                                selectedLevel = customerVipLevel,
                                onLevelChange = { customerVipLevel = it }
                            )

                            // 错误信息提示
                            if (nameError != null || phoneError != null || addressError != null) {
                                // Shown while at least one of the three field errors is set.
                                // Errors from the identity toast do not count here.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 16.dp)
                                        .background(errorRed.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Rounded.Warning,
                                        contentDescription = null,
                                        tint = errorRed,
                                        modifier = Modifier.size(20.dp)
                                    )

                                    Spacer(modifier = Modifier.width(8.dp))

                                    Text(
                                        text = "请检查并修正上述错误后再继续",
                                        fontSize = 13.sp,
                                        color = errorRed
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 头像来源选择
    if (showImagePicker) {
        // The remember below sits inside this if, so it is created fresh each time the picker
        // opens. Because pickerShown starts false again, the enter animation replays on every
        // opening.
        Dialog(onDismissRequest = { showImagePicker = false }) {
            var pickerShown by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                pickerShown = true
            }

            AnimatedVisibility(
                visible = pickerShown,
                enter = fadeIn(animationSpec = tween(200)) + scaleIn(animationSpec = tween(200), initialScale = 0.9f),
                exit = fadeOut(animationSpec = tween(150)) + scaleOut(animationSpec = tween(150), targetScale = 0.9f)
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = cardWhite)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "选择头像",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = textPrimary
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        TextButton(
                            onClick = {
                                showImagePicker = false
                                imagePickerLauncher.launch("image/*")
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.PhotoLibrary,
                                contentDescription = null,
                                tint = accentPurple
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = "从相册选择", color = textPrimary)
                        }

                        // Each capture gets a new cache file named with the current milliseconds,
                        // so captures do not overwrite each other. FileProvider.getUriForFile
                        // throws when the authority or the cache path is not configured for the
                        // app's provider. avatarUri is set before the camera runs, so a failed or
                        // denied capture has to clear it again.
                        TextButton(
                            onClick = {
                                // 拍照结果写入缓存目录中的文件
                                val photoUri = FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.fileprovider",
                                    File(context.cacheDir, "customer_avatar_${System.currentTimeMillis()}.jpg")
                                )
                                avatarUri = photoUri
                                showImagePicker = false
                                if (hasCameraPermission.value) {
                                    // With the permission already known, the camera starts at
                                    // once, writing into photoUri.
                                    takePictureLauncher.launch(photoUri)
                                } else {
                                    // The target URI is stored first, so the permission callback
                                    // can start the camera with it once access is granted.
                                    pendingPhotoUri = photoUri
                                    requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.CameraAlt,
                                contentDescription = null,
                                tint = accentBlue
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(text = "拍照", color = textPrimary)
                        }

                        // Closes only the picker. The current avatar stays as it was.
                        TextButton(onClick = { showImagePicker = false }) {
                            Text(text = "取消", color = textMuted)
                        }
                    }
                }
            }
        }
    }

    // Opened through the shared flag. Upgrade closes this dialog and, when a controller was given,
    // navigates to the subscription route; with a null controller it only closes.
    if (showLimitDialog) {
        SubscriptionLimitDialog(
            message = limitMessage,
            onDismiss = { showLimitDialog = false },
            onUpgrade = {
                showLimitDialog = false
                controller?.navigate("subscription")
            }
        )
    }
}

/**
 * One labelled text field of the customer form, with its icon, placeholder and the error message
 * under it; isLarge gives room for a multi-line address.
 */
@Composable
private fun CustomerInputField(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
    isLarge: Boolean = false
) {
    // supportingText is given only when there is an error; otherwise it is null, so no message
    // line is drawn. A large field allows several lines and starts two lines tall, while the
    // others stay on one line.
    androidx.compose.material3.OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder, fontSize = 13.sp) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        isError = error != null,
        supportingText = error?.let { message -> { Text(message) } },
        singleLine = !isLarge,
        minLines = if (isLarge) 2 else 1,
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp)
    )
}

/** Preset tags as chips; tapping one adds it to or removes it from the customer's tags. */
@Composable
private fun CustomerTagSelector(
    selectedTags: List<String>,
    onTagsChange: (List<String>) -> Unit,
    presetTags: List<String>
) {
    // The chips can scroll sideways when they are wider than the card. Items are built by index
    // over the preset list.
    androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(presetTags.size) { index ->
            val tag = presetTags[index]
            // Selection is decided by membership in the current list, not by any state kept in the
            // chip.
            val isSelected = tag in selectedTags
            androidx.compose.material3.FilterChip(
                selected = isSelected,
                onClick = { onTagsChange(if (isSelected) selectedTags - tag else selectedTags + tag) },
                label = { Text(tag) }
            )
        }
    }
}

/** One chip per VIP level; the chosen level is highlighted. */
@Composable
private fun CustomerVipSelector(
    selectedLevel: CustomerVipLevel,
    onLevelChange: (CustomerVipLevel) -> Unit
) {
    // One chip per enum entry, in declaration order, in a plain Row. The chips do not scroll, so
    // all levels have to fit in one line.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CustomerVipLevel.entries.forEach { level ->
            androidx.compose.material3.FilterChip(
                selected = level == selectedLevel,
                onClick = { onLevelChange(level) },
                label = { Text(level.displayName) }
            )
        }
    }
}
