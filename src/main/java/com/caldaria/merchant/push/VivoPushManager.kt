/*
 * Starts the vivo push SDK once per process after privacy consent and persists the registration id
 * it produces. Initialization turns push on, and a zero state in that callback triggers a RegId
 * query. Both that query and the SDK receiver feed storeRegId, which writes to private
 * SharedPreferences that getStoredRegId reads back.
 */
package com.caldaria.merchant.push

import android.content.Context

import com.caldaria.merchant.utils.AppLogger
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener

/**
 * vivo Push SDK 管理器。
 *
 * 只在用户同意隐私政策后初始化，并把 RegId 保存在应用私有存储中。
 */
object VivoPushManager {
    private const val TAG = "VivoPushManager"
    private const val PREFS_NAME = "vivo_push_state"
    private const val KEY_REG_ID = "reg_id"

    @Volatile
    private var initialized = false

    /**
     * 初始化vivo Push SDK并申请注册标识
     */
    fun initializeAfterPrivacyConsent(context: Context) {
        if (initialized) return

        synchronized(this) {
            // This second check inside the lock stops two threads that both passed the first check
            // from initializing twice.
            if (initialized) return

            val appContext = context.applicationContext
            // Any exception leaves initialized false, so a later call retries the whole setup.
            runCatching {
                val pushClient = PushClient.getInstance(appContext)
                pushClient.initialize(
                    PushConfig.Builder()
                        .agreePrivacyStatement(true)
                        .build()
                )
                // The callback can arrive later, and initialized is set once these calls return,
                // whatever state the callback reports.
                pushClient.turnOnPush { state ->
                    if (state == 0) {
                        queryAndStoreRegId(appContext, pushClient)
                    } else {
                        AppLogger.w(TAG) { "vivo Push 开启失败，状态码=$state" }
                    }
                }
                initialized = true
                AppLogger.i(TAG) { "vivo Push SDK 已在隐私同意后初始化" }
            }.onFailure { e ->
                AppLogger.e(TAG, e) { "vivo Push SDK 初始化失败" }
            }
        }
    }

    /**
     * 保存RegId，空值或空白时忽略。
     */
    fun storeRegId(context: Context, regId: String?) {
        // Null or blank ids are dropped, which keeps any earlier stored id, and apply() writes
        // asynchronously.
        if (regId.isNullOrBlank()) return
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REG_ID, regId)
            .apply()
        AppLogger.i(TAG) { "vivo Push RegId 已安全保存" }
    }

    /**
     * Returns null until a non-blank RegId has been saved.
     */
    fun getStoredRegId(context: Context): String? {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_REG_ID, null)
    }

    /**
     * 主动获取RegId并保存。
     */
    private fun queryAndStoreRegId(context: Context, pushClient: PushClient) {
        pushClient.getRegId(object : IPushQueryActionListener {
            override fun onSuccess(regId: String?) {
                storeRegId(context, regId)
            }

            override fun onFail(errorCode: Int?) {
                AppLogger.w(TAG) { "vivo Push RegId 获取失败，错误码=$errorCode" }
            }
        })
    }
}
