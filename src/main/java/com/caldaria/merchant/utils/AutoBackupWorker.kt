/*
 * Runs backups in the background through WorkManager. The companion schedules one unique periodic
 * request under BACKUP_WORK_NAME at the hourly interval read from SharedPrefsHelper, or cancels it
 * when that interval is zero or less. WorkManager calls doWork on each run, which calls
 * SharedPrefsHelper.createBackup and asks for a retry on a false result or an exception.
 */
package com.caldaria.merchant.utils

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class AutoBackupWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "AutoBackupWorker"
        private const val BACKUP_WORK_NAME = "auto_backup_work"
        
        /**
         * 调度自动备份任务
         * @param context 上下文
         * @param forceStart 强制重新启动任务（即使已存在）
         */
        fun scheduleAutoBackup(context: Context, forceStart: Boolean = false) {
            try {
                // The frequency is a number of hours, used below both as the repeat interval and
                // as the base for the flex window.
                val autoBackupFrequency = SharedPrefsHelper.getAutoBackupFrequency()
                
                // 如果频率为0，则取消已有任务并返回
                if (autoBackupFrequency <= 0) {
                    // Negative values are treated like zero, and cancelling also removes any
                    // request left over from an earlier nonzero setting.
                    Log.d(TAG, "自动备份已禁用，频率设置为0")
                    WorkManager.getInstance(context).cancelUniqueWork(BACKUP_WORK_NAME)
                    return
                }
                
                // The flex window is a quarter of the interval by integer division: 24 hours gives
                // 6, 6 gives 1, and 1 to 3 give 0, which WorkManager raises to its minimum flex.
                Log.d(TAG, "安排自动备份任务，频率: $autoBackupFrequency 小时")
                
                // 创建定期工作请求
                val backupRequest = PeriodicWorkRequestBuilder<AutoBackupWorker>(
                    autoBackupFrequency.toLong(), TimeUnit.HOURS,
                    autoBackupFrequency.toLong() / 4, TimeUnit.HOURS // 弹性执行窗口
                ).build()
                
                // 根据 forceStart 参数决定使用哪种策略
                // CANCEL_AND_REENQUEUE: 强制重新启动
                // KEEP: 保持现有任务
                val policy = if (forceStart) {
                    // This replaces an existing request so that a changed frequency takes effect;
                    // with KEEP, the default, a running request keeps its old interval even after
                    // the setting changes.
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
                } else {
                    ExistingPeriodicWorkPolicy.KEEP
                }
                
                // 调度任务
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    BACKUP_WORK_NAME,
                    policy,
                    backupRequest
                )
                
                Log.d(TAG, "自动备份任务已安排")
            } catch (e: Exception) {
                // Exceptions are logged and swallowed, so the method returns normally either way.
                Log.e(TAG, "安排自动备份任务失败", e)
            }
        }
        
        /**
         * 取消自动备份任务
         */
        fun cancelAutoBackup(context: Context) {
            // This cancels by the same unique name used when scheduling, so it stops the request
            // whichever policy enqueued it.
            try {
                WorkManager.getInstance(context).cancelUniqueWork(BACKUP_WORK_NAME)
                Log.d(TAG, "自动备份任务已取消")
            } catch (e: Exception) {
                Log.e(TAG, "取消自动备份任务失败", e)
            }
        }
    }
    
    /**
     * Result.retry makes WorkManager run this attempt again after its backoff delay, apart from
     * the periodic interval.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d(TAG, "开始执行自动备份...")
            
            val success = SharedPrefsHelper.createBackup()
            if (success) {
                Log.d(TAG, "自动备份成功完成")
                Result.success()
            } else {
                Log.e(TAG, "自动备份失败")
                // A false return from createBackup is treated as temporary, the same as an
                // exception, and is never reported as a permanent failure.
                Result.retry() // 稍后重试
            }
        } catch (e: Exception) {
            Log.e(TAG, "自动备份过程中发生异常", e)
            Result.retry()
        }
    }
}
