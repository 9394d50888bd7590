/*
 * Runs as a WorkManager job that, for the signed-in user and bound shop, asks
 * ProductExpiryReminderPolicy whether to remind today, counts expired batches and batches expiring
 * within 30 days, and posts a single notification. A date stored in SharedPreferences for each
 * user and shop limits this to one notification per calendar day. schedule registers a unique
 * 12-hour periodic job, and checkNow enqueues an extra one-off run; both end up in doWork. Any
 * error during a run is logged and turned into a retry.
 */
package com.caldaria.merchant.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 到期提醒后台任务（Worker）
 *
 * 功能：
 * - 定期检查已过期、即将过期的批次
 * - 当存在到期/即将到期批次时，推送系统通知提醒用户
 * - 由 WorkManager 驱动
 *
 * 调用方式：
 * ```
 * ExpiryReminderWorker.schedule(context)   // 安排周期性任务
 * ExpiryReminderWorker.checkNow(context)   // 立即执行一次检查
 * ```
 */
class ExpiryReminderWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Runs on the IO dispatcher because the repository queries and preference reads block. Any
     * exception falls to the catch below and asks WorkManager to retry the run.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // A missing user or shop ends the run as a success rather than a retry, so WorkManager
            // waits for the next periodic run instead of retrying.
            val userId = MerchantApplication.getCurrentUserId()
                ?: return@withContext Result.success() // 未登录不提醒

            val shopId = MerchantApplication.getCurrentShopId()
                ?: return@withContext Result.success()   // 未绑定店铺不处理

            val date = LocalDate.now()
            val shouldShow = ProductExpiryReminderPolicy.shouldShow(context, userId, shopId, date)
            if (!shouldShow) {
                // 策略判定不提醒，直接退出
                return@withContext Result.success()
            }

            val expiredBatches = PurchaseBatchRepository.getExpiredBatches()
            val expiredCount = expiredBatches.size
            val expiringBatches = PurchaseBatchRepository.getExpiringBatches(REMINDER_DAYS)
            val expiringCount = expiringBatches.size

            // When both counts are zero, nothing is shown and the day is not recorded, so a later
            // run on the same day can still notify if batches appear.
            if (expiredCount == 0 && expiringCount == 0) {
                return@withContext Result.success() // 无需提醒
            }

            // 检查此次执行是否应提前退出：是否已在今日通知过
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val today = date.toString()
            // The lock makes the read, the notify and the write one step within this process. A
            // periodic run and a checkNow run that finish together therefore cannot both notify on
            // the same day.
            synchronized(NOTIFY_LOCK) {
                // The user id length comes before the id to keep the user and shop parts apart in
                // the key. For example, user "ab" with shop s1 gives last_notify_date_2_ab_s1.
                val lastNotifyDate = prefs.getString("${KEY_LAST_NOTIFY_DATE}_${userId.length}_${userId}_${shopId}", null)

                // 同一天已通知过，跳过（避免重复打扰）
                if (today == lastNotifyDate) {
                    return@withContext Result.success()
                }

                // 推送通知
                showReminder(expiredCount, expiringCount)

                // 记录今天已通知
                prefs.edit()
                    .putString("${KEY_LAST_NOTIFY_DATE}_${userId.length}_${userId}_${shopId}", today)
                    .apply()
            }

            // The date is stored only after showReminder returns. A failed notify throws to the
            // catch, leaves the day unrecorded and lets the retry try again.
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "执行到期提醒失败", e)
            Result.retry()
        }
    }

    /**
     * 显示通知
     */
    private fun showReminder(expiredCount: Int, expiringCount: Int) {
        createNotificationChannel()

        // 点击通知打开应用
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every reminder.
        // FLAG_IMMUTABLE stops the receiver from altering the launch intent.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val title = appString(R.string.auto_l10n_89ead3afa105)
        // With 3 expired and 5 expiring, the combined string is used; with 3 and 0, the
        // expired-only text; with 0 and 5, the else branch. The else branch is reached only when
        // expiringCount is above zero, because doWork returns early when both counts are zero.
        val text = when {
            expiredCount > 0 && expiringCount > 0 ->
                appString(R.string.auto_l10n_2a4e6c82050b, expiredCount, expiringCount)
            expiredCount > 0 -> "有 $expiredCount 个批次已经到期，请尽快处理"
            else -> "有 $expiringCount 个批次将在${REMINDER_DAYS}天内到期，请提前安排销售或处理"
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_launcher_foreground_png)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id makes each new reminder replace the previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "到期提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "农药和种子批次的到期提醒"
            enableVibration(true)
            setShowBadge(true)
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "ExpiryReminderWorker"

        private const val CHANNEL_ID = "expiry_reminder_channel"
        private const val NOTIFICATION_ID = 2002
        private const val WORK_NAME = "expiry_reminder_work"
        private const val PREFS_NAME = "expiry_reminder_prefs"
        private const val KEY_LAST_NOTIFY_DATE = "last_notify_date"
        private val NOTIFY_LOCK = Any()
        /** 提前提醒天数 */
        private const val REMINDER_DAYS = 30
        /** 检查间隔（小时） */
        private const val CHECK_INTERVAL_HOURS = 12L

        /**
         * 安排周期性到期提醒任务
         */
        fun schedule(context: Context) {
            try {
                // Runs every 12 hours with a 2-hour flex, so each run falls within the last two
                // hours of its period.
                val request = PeriodicWorkRequest.Builder(
                    ExpiryReminderWorker::class.java,
                    CHECK_INTERVAL_HOURS, TimeUnit.HOURS,
                    2, TimeUnit.HOURS
                )
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                            .build()
                    )
                    .build()

                // KEEP leaves an already enqueued job untouched, so calling schedule again neither
                // resets its timing nor adds a second job.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
                Log.d(TAG, "到期提醒任务已安排")
            } catch (e: Exception) {
                Log.e(TAG, "安排到期提醒任务失败", e)
            }
        }

        /**
         * 立即执行一次到期检查
         */
        fun checkNow(context: Context) {
            try {
                // This request is not unique, so each call adds a run; the daily key stops
                // repeated runs from notifying twice on the same day.
                val oneTimeRequest = OneTimeWorkRequest.Builder(ExpiryReminderWorker::class.java)
                    .build()
                WorkManager.getInstance(context).enqueue(oneTimeRequest)
            } catch (e: Exception) {
                Log.e(TAG, "立即检查到期提醒失败", e)
            }
        }
    }
}
