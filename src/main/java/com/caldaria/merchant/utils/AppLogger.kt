/*
 * Gates Logcat output behind one process-wide flag that is saved in SharedPreferences. Until init
 * runs the flag stays false and every call is dropped. setEnabled changes the flag in memory at
 * once and saves it asynchronously.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.util.Log

/**
 * 应用级日志工具，可在运行时开关。
 *
 * 默认行为（按应用是否可调试区分）：
 *   - 可调试构建默认开启日志
 *   - 其他构建默认关闭，也可在运行时通过 [setEnabled] 手动开启
 */
object AppLogger {

    private const val PREFS_NAME = "app_logger"
    private const val KEY_ENABLED = "enabled"

    @Volatile
    private var enabled: Boolean = false

    /**
     * 应用启动时初始化一次。
     * 读取持久化开关；若从未设置过，则按是否可调试取默认值
     * （可调试开、否则关）。
     */
    fun init(context: Context) {
        // FLAG_DEBUGGABLE only decides the default; once setEnabled has stored a value, that value
        // wins on every later init.
        val defaultEnabled = (context.applicationInfo.flags and
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        enabled = prefs.getBoolean(KEY_ENABLED, defaultEnabled)
    }

    /** 持久化设置日志开关，立即生效。 */
    fun setEnabled(context: Context, value: Boolean) {
        enabled = value
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, value).apply()
    }

    /** 当前是否开启日志。 */
    fun isEnabled(): Boolean = enabled

    // 使用 lambda 延迟求值：日志关闭时不会执行字符串拼接。
    fun d(tag: String, message: () -> String) {
        if (enabled) Log.d(tag, message())
    }

    fun i(tag: String, message: () -> String) {
        if (enabled) Log.i(tag, message())
    }

    fun w(tag: String, message: () -> String) {
        if (enabled) Log.w(tag, message())
    }

    fun e(tag: String, throwable: Throwable? = null, message: () -> String) {
        // The message lambda is evaluated only after this check, and a non-null throwable is
        // passed through so its stack trace is logged.
        if (!enabled) return
        if (throwable != null) Log.e(tag, message(), throwable) else Log.e(tag, message())
    }
}
