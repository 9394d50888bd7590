/*
 * Login screen whose state lives in remembered holders created in LoginScreenV3 and handed by
 * reference to LoginScreenV3FormContent, the action objects and ResetDialogContent, so every part
 * reads and writes the same values. Password or SMS-code login, registration and WeChat login each
 * check agreedToPrivacyPolicy first and open the consent dialog when it is false. The view model's
 * authState and wechatSetupState then drive effects: errors go into errorMessage, Authenticated
 * navigates according to hasCurrentShop, and NeedSetup shows WeChatSetupDialog. The small reader,
 * label and action helpers let the form read these holders and draw its fields.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.PrivacyConsentManager
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 登录页：账号密码或手机验证码登录、微信登录、注册入口与忘记密码。
 * 登录成功后由 RootNavigation 根据认证状态跳转；微信新用户需要先建店时走 onNavigateToShopSetup。
 */
@Composable
fun LoginScreenV3(
    onLoginSuccess: () -> Unit,
    onRegisterClick: () -> Unit,
    onNavigateToShopSetup: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    // Kept as State objects rather than delegated values so the holder itself can be passed on, as
    // authState is to the form.
    val authState = viewModel.authState.collectAsState()
    val wechatSetupState = viewModel.wechatSetupState.collectAsState()

    val useCodeLogin = remember { mutableStateOf(false) }
    // getRememberedEmail is read once, when the state is first created: null becomes an empty
    // field, and rememberMe starts checked only when that value is non-null.
    val email = remember { mutableStateOf(viewModel.getRememberedEmail().orEmpty()) }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val rememberMe = remember { mutableStateOf(viewModel.getRememberedEmail() != null) }
    val errorMessage = remember { mutableStateOf("") }
    val loginCode = remember { mutableStateOf("") }
    // Zero means no countdown; any positive value keeps the effect keyed on it ticking down.
    val loginCodeCountdown = remember { mutableIntStateOf(0) }
    val isSendingLoginCode = remember { mutableStateOf(false) }
    // 启动时已在 MainActivity 同意过当前版本的隐私协议，登录页的勾选随之默认勾上
    val agreedToPrivacyPolicy = remember {
        mutableStateOf(PrivacyConsentManager.hasAcceptedCurrentVersion(context))
    }
    // Each dialog has its own flag, so several can be true together, such as the consent dialog
    // with a legal document opened from it.
    val showPrivacyConsentDialog = remember { mutableStateOf(false) }
    val showUserAgreementDialog = remember { mutableStateOf(false) }
    val showPrivacyPolicyDialog = remember { mutableStateOf(false) }
    val showForgotPasswordDialog = remember { mutableStateOf(false) }
    // The reset fields live here rather than in the dialog, so they keep their values while the
    // dialog is closed, as long as this screen stays composed.
    val resetEmail = remember { mutableStateOf("") }
    val resetPhone = remember { mutableStateOf("") }
    val resetPassword = remember { mutableStateOf("") }
    val resetConfirmPassword = remember { mutableStateOf("") }
    val resetPasswordError = remember { mutableStateOf("") }
    val resetCode = remember { mutableStateOf("") }
    val resetCodeCountdown = remember { mutableIntStateOf(0) }
    val isResettingPassword = remember { mutableStateOf(false) }
    val isSendingResetCode = remember { mutableStateOf(false) }

    // Runs once per distinct authState value: Error copies its message, Authenticated picks
    // between the two navigation callbacks, and other states such as Loading change nothing here.
    LaunchedEffect(authState.value) {
        when (val state = authState.value) {
            is AuthState.Error -> errorMessage.value = state.message
            // 登录流程在置为已认证前已取回店铺ID：没有店铺的账号先去建店或加入店铺
            is AuthState.Authenticated -> if (viewModel.hasCurrentShop()) onLoginSuccess() else onNavigateToShopSetup()
            else -> Unit
        }
    }
    // Only Error is mirrored into the login error; NeedSetup is handled by showing
    // WeChatSetupDialog further down.
    LaunchedEffect(wechatSetupState.value) {
        (wechatSetupState.value as? WeChatSetupState.Error)?.let { errorMessage.value = it.message }
    }
    // 验证码倒计时，每秒减一
    LaunchedEffect(loginCodeCountdown.intValue) {
        // Because the effect is keyed on the count, each decrement restarts it: starting at 3 it
        // waits a second and writes 2, then 1, then 0, where the chain stops after about three
        // seconds. A new value written during the delay cancels the pending wait and starts over.
        if (loginCodeCountdown.intValue > 0) {
            delay(1000)
            loginCodeCountdown.intValue -= 1
        }
    }

    // Built on every recomposition from the holders themselves, so writes made inside the form
    // update this screen's state directly.
    val form = LoginScreenV3FormContent(
        useCodeLogin = useCodeLogin,
        email = email,
        errorMessage = errorMessage,
        focusManager = focusManager,
        loginCode = loginCode,
        loginCodeCountdown = loginCodeCountdown,
        isSendingLoginCode = isSendingLoginCode,
        viewModel = viewModel,
        agreedToPrivacyPolicy = agreedToPrivacyPolicy,
        showPrivacyConsentDialog = showPrivacyConsentDialog,
        password = password,
        passwordVisible = passwordVisible,
        coroutineScope = coroutineScope,
        rememberMe = rememberMe,
        resetEmail = resetEmail,
        resetPhone = resetPhone,
        resetPassword = resetPassword,
        resetConfirmPassword = resetConfirmPassword,
        resetPasswordError = resetPasswordError,
        showForgotPasswordDialog = showForgotPasswordDialog,
        showUserAgreementDialog = showUserAgreementDialog,
        showPrivacyPolicyDialog = showPrivacyPolicyDialog,
        authState = authState,
        context = context,
        onRegisterClick = onRegisterClick
    )

    // Vertical scrolling keeps the form and the WeChat button reachable when the keyboard or a
    // short screen leaves too little height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F9FA))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Background and border share the 28.dp shape; the 64.dp icon leaves 16.dp on each side of
        // the 96.dp box, and Color.Unspecified keeps the drawable's own colours.
        Box(
            modifier = Modifier
                .size(96.dp)
                .background(Color.White, RoundedCornerShape(28.dp))
                .border(2.dp, GoldAccent, RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_launcher_new),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Unspecified
            )
        }
        Spacer(Modifier.height(24.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            shadowElevation = 2.dp
        ) {
            Column {
                // Content is called with form as its receiver, which is how the form renders
                // inside the card.
                with(form) { Content() }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Without agreement a tap only opens the consent dialog; WeChat login starts on a later
        // tap once the flag is true, and it is given the screen's context.
        OutlinedButton(
            onClick = {
                if (!agreedToPrivacyPolicy.value) {
                    showPrivacyConsentDialog.value = true
                } else {
                    viewModel.loginWithWeChat(context)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            with(WeChatLoginButtonContent) { invoke() }
        }
    }

    // The consent dialog ignores back and outside taps, so it stays until something sets this flag
    // to false; the legal documents opened from it use their own flags and are composed after it.
    if (showPrivacyConsentDialog.value) {
        PrivacyConsentDialog(
            onAccept = AcceptPrivacyConsentAction(
                context, viewModel, email, rememberMe, agreedToPrivacyPolicy, showPrivacyConsentDialog
            ),
            onOpenPrivacyPolicy = { showPrivacyPolicyDialog.value = true },
            onOpenUserAgreement = { showUserAgreementDialog.value = true },
            onDecline = DeclinePrivacyConsentAction(context, agreedToPrivacyPolicy, showPrivacyConsentDialog)
        )
    }
    (wechatSetupState.value as? WeChatSetupState.NeedSetup)?.let { state ->
        WeChatSetupDialog(
            wechatInfo = state.wechatInfo,
            onBindExisting = viewModel::bindExistingAccount,
            onCreateNew = viewModel::createNewAccount,
            onDismiss = viewModel::resetWeChatSetupState
        )
    }
    // Dismissal goes through ForgotPasswordDismissAction, which is given the in-progress flags
    // along with the dialog flag and its error; usePlatformDefaultWidth = false lets the content
    // set its own width.
    if (showForgotPasswordDialog.value) {
        Dialog(
            onDismissRequest = ForgotPasswordDismissAction(
                isResettingPassword, isSendingResetCode, showForgotPasswordDialog, resetPasswordError
            ),
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Besides the reset holders it receives the login form's email, password and
            // errorMessage holders, so any write to them lands in the login form.
            ResetDialogContent(
                resetEmail = resetEmail,
                resetPasswordError = resetPasswordError,
                isResettingPassword = isResettingPassword,
                isSendingResetCode = isSendingResetCode,
                resetCode = resetCode,
                resetCodeCountdown = resetCodeCountdown,
                viewModel = viewModel,
                context = context,
                resetPassword = resetPassword,
                resetConfirmPassword = resetConfirmPassword,
                showForgotPasswordDialog = showForgotPasswordDialog,
                email = email,
                password = password,
                errorMessage = errorMessage
            )
        }
    }
    // Closing clears only this dialog's flag, so a consent dialog beneath it stays open.
    if (showUserAgreementDialog.value) {
        LoginUserAgreementDialog(onDismiss = { showUserAgreementDialog.value = false })
    }
    if (showPrivacyPolicyDialog.value) {
        AppPrivacyPolicyDialog(onDismiss = { showPrivacyPolicyDialog.value = false })
    }
}

/**
 * Builds a SwitchToPasswordLogin from the mode and error holders and invokes it at once.
 */
internal fun switchToPasswordLogin(
    useCodeLogin: MutableState<Boolean>,
    email: MutableState<String>,
    errorMessage: MutableState<String>
) {
    SwitchToPasswordLogin(useCodeLogin, errorMessage)()
}

/**
 * Sets code mode and clears the error so a message from password mode does not carry over.
 */
internal fun switchToCodeLogin(useCodeLogin: MutableState<Boolean>, errorMessage: MutableState<String>) {
    setUseCodeLogin(useCodeLogin, true)
    setErrorMessage(errorMessage, "")
}

/**
 * Builds this mode's label object and invokes it with this RowScope as the receiver, as the
 * code-mode label below does too.
 */
@Composable
internal fun RowScope.LoginModeLabelPassword(useCodeLogin: MutableState<Boolean>) {
    PasswordLoginTealLabel(useCodeLogin)(this)
}

@Composable
internal fun RowScope.LoginModeLabelCode(useCodeLogin: MutableState<Boolean>) {
    CodeLoginTealLabel(useCodeLogin)(this)
}

/**
 * Each reader returns the holder's current value; called during composition, the read subscribes
 * the caller to later changes.
 */
internal fun loginScreenV3EmailValue(email: State<String>): String = email.value
internal fun loginScreenV3UseCodeLogin(useCodeLogin: State<Boolean>): Boolean = useCodeLogin.value
internal fun loginScreenV3LoginCode(loginCode: State<String>): String = loginCode.value
internal fun loginScreenV3Countdown(countdown: MutableIntState): Int = countdown.intValue
internal fun loginScreenV3IsSending(isSending: State<Boolean>): Boolean = isSending.value
internal fun loginScreenV3PasswordValue(password: State<String>): String = password.value
internal fun loginScreenV3PasswordVisible(passwordVisible: State<Boolean>): Boolean = passwordVisible.value
internal fun loginScreenV3RememberMe(rememberMe: State<Boolean>): Boolean = rememberMe.value
internal fun loginScreenV3AgreedToPrivacy(agreed: State<Boolean>): Boolean = agreed.value
internal fun loginScreenV3ErrorMessage(errorMessage: State<String>): String = errorMessage.value
internal fun loginScreenV3AuthState(authState: State<AuthState>): AuthState = authState.value

/**
 * The label follows the mode: the phone resource in code mode, another string resource otherwise.
 */
@Composable
internal fun AccountFieldLabel(useCodeLogin: MutableState<Boolean>) {
    Text(
        text = if (readUseCodeLogin(useCodeLogin)) appString(R.string.profile_phone) else appString(R.string.auto_l10n_911ae2aaa582)
    )
}

@Composable
internal fun AccountFieldPlaceholder(useCodeLogin: MutableState<Boolean>) {
    Text(
        text = if (readUseCodeLogin(useCodeLogin)) appString(R.string.auto_l10n_ae150bc3971c) else appString(R.string.auto_l10n_c754e4688ff1),
        color = Color(0xFFD1D5DB)
    )
}

/** 代码登录或输入 11 位数字时显示手机图标，否则显示账号图标 */
@Composable
internal fun AccountFieldLeadingIcon(useCodeLogin: MutableState<Boolean>, email: MutableState<String>) {
    val iconRes = if (readUseCodeLogin(useCodeLogin) || readEmail(email).filter { it.isDigit() }.length == 11) {
        R.drawable.heji_utility_phone_brand
    } else {
        R.drawable.heji_utility_message
    }
    Icon(
        painter = hejiPainter(iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
    )
}

@Composable
internal fun LoginCodeLabel() {
    Text("验证码")
}

@Composable
internal fun LoginCodePlaceholder() {
    Text("请输入短信验证码", color = Color(0xFFD1D5DB))
}

@Composable
internal fun LoginCodeLeadingIcon() {
    Icon(Icons.Outlined.Sms, contentDescription = null, tint = TealPrimary)
}

/**
 * Builds a new SendLoginCodeAction from the holders on every call and invokes it at once; it gets
 * the same countdown and sending flag that this screen's effect and SendCodeLabel read.
 */
internal fun sendLoginCode(
    viewModel: LoginViewModel,
    agreedToPrivacyPolicy: MutableState<Boolean>,
    showPrivacyConsentDialog: MutableState<Boolean>,
    isSendingLoginCode: MutableState<Boolean>,
    email: MutableState<String>,
    loginCodeCountdown: MutableIntState,
    errorMessage: MutableState<String>
) {
    SendLoginCodeAction(
        viewModel, agreedToPrivacyPolicy, showPrivacyConsentDialog, isSendingLoginCode,
        email, loginCodeCountdown, errorMessage
    )()
}

/** 倒计时中显示剩余秒数，否则按发送状态显示 */
@Composable
internal fun SendCodeLabel(loginCodeCountdown: MutableIntState, isSendingLoginCode: MutableState<Boolean>) {
    // The countdown wins over the sending flag: at 42 the label reads "42s" whatever
    // isSendingLoginCode holds, and only at 0 does the flag choose between two resources; softWrap
    // false and maxLines 1 keep it on one line.
    val countdown = readLoginCodeCountdown(loginCodeCountdown)
    Text(
        text = if (countdown > 0) "${countdown}s" else if (readSendingLoginCode(isSendingLoginCode)) {
            appString(R.string.auto_l10n_c1b894480de0)
        } else {
            appString(R.string.auto_l10n_084f68942b21)
        },
        fontSize = 13.sp,
        lineHeight = 16.sp,
        softWrap = false,
        maxLines = 1
    )
}

@Composable
internal fun PasswordLabel() {
    Text("密码")
}

@Composable
internal fun PasswordPlaceholder() {
    Text("请输入密码", color = Color(0xFFD1D5DB))
}

@Composable
internal fun PasswordLeadingIcon() {
    Icon(Icons.Outlined.Lock, contentDescription = null, tint = TealPrimary)
}

/**
 * The password field's keyboard action passes its own KeyboardActionScope to KeyboardDoneHandler,
 * which gets the holders submitLogin uses except useCodeLogin, loginCode and errorMessage.
 */
internal fun KeyboardActionScope.submitPasswordLogin(
    focusManager: FocusManager,
    coroutineScope: CoroutineScope,
    agreedToPrivacyPolicy: MutableState<Boolean>,
    showPrivacyConsentDialog: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    viewModel: LoginViewModel,
    rememberMe: MutableState<Boolean>
) {
    KeyboardDoneHandler(
        focusManager, coroutineScope, agreedToPrivacyPolicy, showPrivacyConsentDialog,
        email, password, viewModel, rememberMe
    )(this)
}

/** 登录按钮：未同意协议先弹出协议；按模式校验必填项后交给 ViewModel */
internal fun submitLogin(
    viewModel: LoginViewModel,
    coroutineScope: CoroutineScope,
    agreedToPrivacyPolicy: MutableState<Boolean>,
    showPrivacyConsentDialog: MutableState<Boolean>,
    useCodeLogin: MutableState<Boolean>,
    email: MutableState<String>,
    loginCode: MutableState<String>,
    password: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    // Consent is checked before any field, so without it no validation message is written and
    // nothing is sent.
    if (!readAgreedToPrivacyPolicy(agreedToPrivacyPolicy)) {
        writeShowPrivacyConsentDialog(showPrivacyConsentDialog, true)
        return
    }
    // Trimmed once and shared by both modes.
    val account = readEmail(email).trim()
    if (readUseCodeLogin(useCodeLogin)) {
        // Only digits count, so "123-4567-8901" becomes "12345678901" and passes the length check;
        // the code is trimmed and must be non-empty.
        val phone = account.filter { it.isDigit() }
        val code = loginCode.value.trim()
        if (phone.length != 11 || code.isEmpty()) {
            writeErrorMessage(errorMessage, "请输入11位手机号和验证码")
            return
        }
        viewModel.loginByPhoneCode(phone, code)
    } else {
        // The password is neither trimmed nor checked beyond emptiness, so "  " passes and is sent
        // as typed together with the rememberMe value.
        if (account.isEmpty() || readPassword(password).isEmpty()) {
            writeErrorMessage(errorMessage, "请输入账号和密码")
            return
        }
        viewModel.loginWithEmail(account, readPassword(password), readRememberMe(rememberMe))
    }
}

/** 圆形勾选框 */
@Composable
internal fun CompactCircleCheck(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Stateless: it reports the negation of checked and draws whatever the caller passes back, a
    // teal circle with a 12.dp white check when checked and a grey ring otherwise.
    Box(
        modifier = Modifier
            .size(18.dp)
            .background(if (checked) TealPrimary else Color.Transparent, CircleShape)
            .border(1.5.dp, if (checked) TealPrimary else Color(0xFFD1D5DB), CircleShape)
            .clickable { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center
    ) {
        if (checked) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(12.dp))
        }
    }
}

/**
 * Hands the login email and all reset holders to a new ForgotPasswordOpenAction and invokes it at
 * once.
 */
internal fun openForgotPassword(
    email: MutableState<String>,
    resetEmail: MutableState<String>,
    resetPhone: MutableState<String>,
    resetPassword: MutableState<String>,
    resetConfirmPassword: MutableState<String>,
    resetPasswordError: MutableState<String>,
    showForgotPasswordDialog: MutableState<Boolean>
) {
    ForgotPasswordOpenAction(
        email, resetEmail, resetPhone, resetPassword, resetConfirmPassword,
        resetPasswordError, showForgotPasswordDialog
    )()
}

@Composable
internal fun ForgotPasswordLabel() {
    Text("忘记密码？", color = TealPrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
}

/** 登录页内的协议勾选：勾选框 + 可点击的《用户协议》《隐私政策》 */
@Composable
internal fun LoginAgreementSection(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        CompactCircleCheck(checked = agreed, onCheckedChange = onAgreedChange)
        Spacer(Modifier.width(8.dp))
        // Only the two document names carry annotations, tagged UA and PP; the click handler
        // receives this same AnnotatedString together with both callbacks.
        val agreementText = buildAnnotatedString {
            withStyle(SpanStyle(color = Color(0xFF6B7280), fontSize = 11.sp)) { append("我已阅读并同意 ") }
            pushStringAnnotation(tag = "UA", annotation = "ua")
            withStyle(SpanStyle(color = TealPrimary, fontSize = 11.sp)) { append("用户协议") }
            pop()
            withStyle(SpanStyle(color = Color(0xFF6B7280), fontSize = 11.sp)) { append(" 与 ") }
            pushStringAnnotation(tag = "PP", annotation = "pp")
            withStyle(SpanStyle(color = TealPrimary, fontSize = 11.sp)) { append("隐私政策") }
            pop()
        }
        ClickableText(
            text = agreementText,
            style = TextStyle(lineHeight = 16.sp),
            onClick = AgreementTextClickHandler(agreementText, onOpenUserAgreement, onOpenPrivacyPolicy)
        )
    }
}

/**
 * Draws the message as is; an empty string still takes up the vertical padding unless the caller
 * skips this composable.
 */
@Composable
internal fun ErrorMessageText(errorMessage: MutableState<String>) {
    Text(
        text = errorMessage.value,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = Color(0xFFD32F2F),
        fontSize = 13.sp
    )
}

@Composable
internal fun LoginButtonLabel(authState: State<AuthState>) {
    // Loading swaps the label for a 20.dp white spinner; every other state shows the text label.
    if (authState.value is AuthState.Loading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
    } else {
        Text("登录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 注册入口：未同意协议先弹出协议 */
internal fun openRegistration(
    agreedToPrivacyPolicy: MutableState<Boolean>,
    showPrivacyConsentDialog: MutableState<Boolean>,
    viewModel: LoginViewModel,
    onRegisterClick: () -> Unit
) {
    // The same consent gate as login; only with agreement does a fresh StartRegistrationAction run
    // with the view model and onRegisterClick.
    if (!readAgreedToPrivacyPolicy(agreedToPrivacyPolicy)) {
        writeShowPrivacyConsentDialog(showPrivacyConsentDialog, true)
        return
    }
    StartRegistrationAction(viewModel, onRegisterClick)()
}

@Composable
internal fun RowScope.RegisterLabel() {
    Text(
        stringResource(R.string.auth_register_btn),
        color = Color(0xFF07C160),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}
