/*
 * Stands in for storage permission handling: the check always answers true and the request only
 * logs.
 */
package com.caldaria.merchant.utils

import android.content.Context
import androidx.activity.ComponentActivity

/**
 * 权限请求助手
 */
class PermissionHelper(private val activity: ComponentActivity) {
    
    companion object {
        private const val TAG = "PermissionHelper"
        
        /**
         * 存储访问权限始终视为已授予
         */
        fun hasExternalStoragePermission(context: Context): Boolean {
            // Returns true for any context, so callers go straight to file access without
            // prompting.
            return true
        }
    }
    
    /**
     * 跳过外部存储权限申请，仅记录日志
     */
    fun requestExternalStoragePermission() {
        AppLogger.i(TAG) { "已跳过存储权限申请，${activity.packageName} 使用系统文件选择器处理文件访问" }
    }
}
