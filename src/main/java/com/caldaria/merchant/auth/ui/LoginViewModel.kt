/*
 * Runs the login screen's sign-in paths (email, phone code and WeChat) and its password reset
 * calls, each by launching a repository call in viewModelScope. Email and phone results reach the
 * UI through the repository's authState. Reset results go back through the caller's callback. The
 * WeChat path is a small state machine in wechatSetupState: loginWithWeChat starts it, and the
 * code callback moves it to Success, NeedShopSetup, NeedSetup or Error. bindExistingAccount and
 * createNewAccount only work after a NeedSetup result has filled pendingWeChatInfo, and the reset
 * methods clear it again.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthDataStore
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val authDataStore: AuthDataStore,
    private val weChatAuthService: WeChatAuthService
) : ViewModel() {
    
    /**
     * Passed straight through from the repository, so email and phone logins report their outcome
     * here and not through a return value.
     */
    val authState: StateFlow<AuthState> = authRepository.authState
    
    // 微信登录相关状态
    private val _wechatSetupState = MutableStateFlow<WeChatSetupState>(WeChatSetupState.Idle)
    val wechatSetupState = _wechatSetupState.asStateFlow()

    /**
     * Set only when the server answers that setup is needed. While it is null, bindExistingAccount
     * and createNewAccount return without doing anything.
     */
    private var pendingWeChatInfo: ApiAuthService.WeChatInfo? = null

    // 微信登录是否进行中
    private val _isWeChatLoginInProgress = MutableStateFlow(false)
    /**
     * Becomes true when the authorization request starts. It goes back to false only if the send
     * fails or a reset method runs, so it stays true after handleWeChatCode reaches Success or
     * Error.
     */
    val isWeChatLoginInProgress: StateFlow<Boolean> = _isWeChatLoginInProgress.asStateFlow()

    fun loginWithEmail(email: String, password: String, rememberMe: Boolean) {
        viewModelScope.launch {
            val result = authRepository.loginWithEmail(email, password)
            
            // A failed login, or rememberMe set to false, saves nothing, and neither case clears
            // an email saved earlier.
            if (result.isSuccess && rememberMe) {
                authDataStore.saveRememberedEmail(email)
                authDataStore.setAutoLogin(true)
            }
        }
    }
    
    fun sendLoginCode(
        phone: String,
        callback: (Result<Int>) -> Unit
    ) {
        viewModelScope.launch {
            val result = authRepository.sendLoginCode(phone)
            // On success the callback gets only resendAfterSeconds. A failure passes through map
            // unchanged with its exception.
            callback(result.map { it.resendAfterSeconds })
        }
    }
    
    /**
     * The result is discarded on purpose, because the outcome shows up through authState.
     */
    fun loginByPhoneCode(phone: String, verifyCode: String) {
        viewModelScope.launch {
            authRepository.loginByPhoneCode(phone, verifyCode)
        }
    }
    
    // 触发微信登录：检查安装状态并拉起授权，回调中开始换码
    fun loginWithWeChat(context: Context) {
        // Returns before any state change, so the setup state stays as it was and no callback is
        // registered.
        if (!weChatAuthService.isWeChatInstalled(context)) {
            Toast.makeText(context, appString(R.string.auto_l10n_551ef600afc2), Toast.LENGTH_SHORT).show()
            return
        }
        
        // The code callback is stored on the WeChatAuthService companion and replaces any earlier
        // one. It is set before the request is sent so that a code arriving later still reaches
        // handleWeChatCode.
        _isWeChatLoginInProgress.value = true
        _wechatSetupState.value = WeChatSetupState.Loading
        
        // 设置回调接收授权码
        WeChatAuthService.pendingAuthCallback = { code ->
            viewModelScope.launch {
                handleWeChatCode(code)
            }
        }
        
        // 调用微信授权
        val sent = weChatAuthService.sendAuthRequest(context)
        // A failed send undoes both flags at once. Otherwise the progress flag would stay true
        // with no callback ever coming.
        if (!sent) {
            _isWeChatLoginInProgress.value = false
            _wechatSetupState.value = WeChatSetupState.Error(appString(R.string.auto_l10n_0855650ff4bc))
            Toast.makeText(context, appString(R.string.auto_l10n_0855650ff4bc), Toast.LENGTH_SHORT).show()
        }
    }

    // 微信授权码换取后，按结果进入“需要绑定”或“已登录”状态
    private suspend fun handleWeChatCode(code: String) {
        val result = authRepository.loginWithWeChatCode(code)
        
        if (result.isSuccess) {
            val loginResult = result.getOrThrow()
            
            // success is checked before needSetup, so a response with both set is treated as
            // logged in. For example, success with hasShop false gives NeedShopSetup, and
            // needSetup with wechatInfo present gives NeedSetup.
            if (loginResult.success) {
                // 微信登录成功且用户已创建
                // 检测是否需要初始化店铺
                if (!loginResult.hasShop) {
                    _wechatSetupState.value = WeChatSetupState.NeedShopSetup(false)
                } else {
                    _wechatSetupState.value = WeChatSetupState.Success(true)
                }
            } else if (loginResult.needSetup) {
                // 需要设置用户
                val wechatInfo = loginResult.wechatInfo
                // NeedSetup is emitted only together with stored info, so the bind and create
                // calls that follow have something to use.
                if (wechatInfo != null) {
                    pendingWeChatInfo = wechatInfo
                    _wechatSetupState.value = WeChatSetupState.NeedSetup(wechatInfo)
                } else {
                    _wechatSetupState.value = WeChatSetupState.Error(appString(R.string.auto_l10n_0fd2b02d2f6c))
                }
            } else {
                _wechatSetupState.value = WeChatSetupState.Error(appString(R.string.auto_l10n_5f69d92886f9))
            }
        } else {
            // The exception message is preferred, and the generic text is used only when the
            // message is null.
            _wechatSetupState.value = WeChatSetupState.Error(
                result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_5f69d92886f9)
            )
        }
    }
    
    // 绑定已有账号
    fun bindExistingAccount(email: String, password: String) {
        // The info is captured before launching, so a reset during the call does not change which
        // WeChat identity gets bound.
        val wechatInfo = pendingWeChatInfo ?: return
        
        viewModelScope.launch {
            _wechatSetupState.value = WeChatSetupState.Loading
            val result = authRepository.bindWeChatAndLogin(email, password, wechatInfo)
            
            if (result.isSuccess) {
                val loginResult = result.getOrThrow()
                // Uses the same shop check as a direct WeChat login: with a shop it gives Success,
                // without one it gives NeedShopSetup.
                if (loginResult.hasShop) {
                    _wechatSetupState.value = WeChatSetupState.Success(true)
                } else {
                    _wechatSetupState.value = WeChatSetupState.NeedShopSetup(false)
                }
            } else {
                _wechatSetupState.value = WeChatSetupState.Error(
                    result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_fceff76d6f8d)
                )
            }
        }
    }
    
    // 创建新账号
    fun createNewAccount(displayName: String? = null) {
        val wechatInfo = pendingWeChatInfo ?: return
        
        viewModelScope.launch {
            _wechatSetupState.value = WeChatSetupState.Loading
            val result = authRepository.createWeChatUser(wechatInfo, displayName)
            
            if (result.isSuccess) {
                // A newly created account never has a shop yet, so success always leads to shop
                // setup and the returned value is not inspected.
                _wechatSetupState.value = WeChatSetupState.NeedShopSetup(false)
            } else {
                _wechatSetupState.value = WeChatSetupState.Error(
                    result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_246425543923)
                )
            }
        }
    }
    
    fun resetWeChatSetupState() {
        _wechatSetupState.value = WeChatSetupState.Idle
        _isWeChatLoginInProgress.value = false
        pendingWeChatInfo = null
    }
    
    // 绑定后继续注册/设置
    fun continueWithRegistration() {
        // 清除微信绑定相关状态
        _wechatSetupState.value = WeChatSetupState.Idle
        // Has the same effect on this view model's state as resetWeChatSetupState.
        _isWeChatLoginInProgress.value = false
        pendingWeChatInfo = null
    }

    /**
     * Unlike resetWeChatSetupState, this also clears the repository's own pending WeChat info
     * before the standard flow starts.
     */
    fun startStandardRegistration() {
        // 清理临时的微信信息，按标准流程注册
        authRepository.clearPendingWeChatInfo()
        resetWeChatSetupState()
    }
    
    // 初始化店铺完成
    fun markShopSetupComplete() {
        // Sets Success unconditionally, whatever state the flow was in.
        _wechatSetupState.value = WeChatSetupState.Success(true)
    }
    
    /** 登录后当前账号是否已有店铺（登录流程已先取回店铺ID） */
    fun hasCurrentShop(): Boolean = authRepository.getCurrentShopId() != null

    /**
     * Reads the value written by loginWithEmail when rememberMe was set.
     */
    fun getRememberedEmail(): String? {
        return authDataStore.getRememberedEmail()
    }
    
    fun resetPassword(
        email: String,
        phone: String,
        newPassword: String,
        onResult: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            // Unlike the SMS and email variants, no verification code is passed here.
            val result = authRepository.resetPassword(email, phone, newPassword)
            onResult(result)
        }
    }
    
    fun sendResetPasswordCode(
        email: String,
        phone: String,
        onResult: (Result<com.caldaria.merchant.data.api.ApiAuthService.SendResetPasswordCodeResponse>) -> Unit
    ) {
        viewModelScope.launch {
            // The whole response object is forwarded to the caller unchanged.
            val result = authRepository.sendResetPasswordCode(email, phone)
            onResult(result)
        }
    }
    
    fun resetPasswordBySms(
        email: String,
        phone: String,
        verifyCode: String,
        newPassword: String,
        onResult: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            val result = authRepository.resetPasswordBySms(email, phone, verifyCode, newPassword)
            onResult(result)
        }
    }
    
    fun sendEmailResetCode(
        email: String,
        onResult: (Result<com.caldaria.merchant.data.api.ApiAuthService.SendEmailResetCodeResponse>) -> Unit
    ) {
        viewModelScope.launch {
            val result = authRepository.sendEmailResetCode(email)
            onResult(result)
        }
    }
    
    fun resetPasswordByEmail(
        email: String,
        verifyCode: String,
        newPassword: String,
        onResult: (Result<Unit>) -> Unit
    ) {
        viewModelScope.launch {
            // Like the other reset calls, the Result goes to the callback as is, with no state
            // kept in this view model.
            val result = authRepository.resetPasswordByEmail(email, verifyCode, newPassword)
            onResult(result)
        }
    }
}
