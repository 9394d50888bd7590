/*
 * Checks the shop's subscription payment records in the background and posts one high-priority
 * notification when some have stayed pending too long. The companion functions enqueue the work:
 * schedule registers one unique periodic job, checkNow adds an unnamed one-off run, and cancel
 * removes only the periodic job by name. On each run, doWork reads the shop id from the
 * "auth_data" preferences and the token from ApiConfig, then asks checkPendingPayments for a
 * count. It calls showPaymentReminder at most once per two hours. The preference key
 * last_payment_reminder_time carries that limit across runs and across both kinds of request.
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
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * 支付提醒 WorkManager
 */
class PaymentReminderWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "PaymentReminderWorker"
        private const val WORK_NAME = "payment_reminder_work"
        private const val CHANNEL_ID = "payment_reminder_channel"
        private const val NOTIFICATION_ID = 2001
        /**
         * REMINDER_INTERVAL_HOURS sets the periodic schedule. REMINDER_THRESHOLD_MINUTES is the
         * age an order must exceed before it counts as overdue.
         */
        private const val REMINDER_INTERVAL_HOURS = 4L
        private const val REMINDER_THRESHOLD_MINUTES = 30
        
        /**
         * 安排定期支付提醒任务
         */
        fun schedule(context: Context) {
            try {
                Log.d(TAG, "安排支付提醒任务...")
                
                // With a 4-hour period and a 1-hour flex, WorkManager runs the job within the last
                // hour of each 4-hour window, and only while a network connection is available.
                val work = PeriodicWorkRequestBuilder<PaymentReminderWorker>(
                    REMINDER_INTERVAL_HOURS, TimeUnit.HOURS,  // 每4小时执行一次
                    1, TimeUnit.HOURS  // 弹性时间窗口（1小时内）
                ).setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).build()
                
                // KEEP leaves an already enqueued job with this name untouched, so calling
                // schedule again neither duplicates the job nor restarts its timer.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,  // 已存在则保持
                    work
                )
                
                Log.d(TAG, "支付提醒任务已安排，间隔: ${REMINDER_INTERVAL_HOURS} 小时")
            } catch (e: Exception) {
                Log.e(TAG, "安排支付提醒任务失败", e)
            }
        }
        
        /**
         * 立即检查支付状态
         */
        fun checkNow(context: Context) {
            try {
                // This request is not unique, so each call enqueues another run. cancel does not
                // reach these runs because they are not enqueued under WORK_NAME.
                val work = OneTimeWorkRequestBuilder<PaymentReminderWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
                
                WorkManager.getInstance(context).enqueue(work)
                Log.d(TAG, "立即检查支付状态")
            } catch (e: Exception) {
                Log.e(TAG, "立即检查失败", e)
            }
        }
        
        /**
         * 取消支付提醒任务
         */
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                Log.d(TAG, "支付提醒任务已取消")
            } catch (e: Exception) {
                Log.e(TAG, "取消支付提醒任务失败", e)
            }
        }
    }
    
    /**
     * The blocking HTTP call in checkPendingPayments is why the whole run moves to Dispatchers.IO.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始检查待支付订单...")
            
            // 获取认证信息
            val prefs = context.getSharedPreferences("auth_data", Context.MODE_PRIVATE)
            val shopId = prefs.getString("shop_id", null)
            val accessToken = ApiConfig.accessToken
            
            // A missing login returns success rather than retry, so the periodic job stays on its
            // normal schedule instead of backing off.
            if (shopId.isNullOrBlank() || accessToken.isNullOrBlank()) {
                Log.d(TAG, "未登录，跳过检查")
                return@withContext Result.success()
            }
            
            // 检查待支付订单数量
            val pendingCount = checkPendingPayments(shopId, accessToken)
            
            if (pendingCount > 0) {
                // 检查上次提醒时间，避免频繁提醒
                val lastReminderTime = prefs.getLong("last_payment_reminder_time", 0)
                val now = System.currentTimeMillis()
                
                // 如果距离上次提醒超过2小时，才再次提醒
                if (now - lastReminderTime > 2 * 60 * 60 * 1000) {
                    showPaymentReminder(pendingCount)
                    // The timestamp is written only after the notification is posted, so runs that
                    // find nothing pending do not restart the two-hour window.
                    prefs.edit().putLong("last_payment_reminder_time", now).apply()
                    Log.d(TAG, "已发送支付提醒通知")
                } else {
                    Log.d(TAG, "距离上次提醒时间太短，跳过")
                }
            } else {
                Log.d(TAG, "没有待支付订单")
            }
            
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "检查待支付订单失败", e)
            // checkPendingPayments catches its own errors and returns 0, so network or parse
            // failures end in success. Only exceptions thrown elsewhere in doWork reach this
            // retry.
            Result.retry()  // 失败时重试
        }
    }
    
    private suspend fun checkPendingPayments(shopId: String, token: String): Int {
        return try {
            val client = ApiConfig.httpClient
            val request = Request.Builder()
                .url("https://api.merchant-backend.example/api/subscription/payments?shopId=$shopId")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            
            // execute() blocks the calling thread until the response arrives.
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            // A non-2xx status or a missing body counts as zero pending, and the HTTP code is
            // logged.
            if (response.isSuccessful && responseBody != null) {
                // The body must be a top-level JSON array; otherwise JSONArray throws and the
                // outer catch returns 0.
                val jsonArray = JSONArray(responseBody)
                val now = System.currentTimeMillis()
                val thresholdTime = REMINDER_THRESHOLD_MINUTES * 60 * 1000
                
                var pendingCount = 0
                // With the 1,800,000 ms threshold, a "pending" order created 45 minutes ago
                // (2,700,000 ms) counts and one created 10 minutes ago does not. createdAt is
                // compared with currentTimeMillis, so it must be in epoch milliseconds.
                for (i in 0 until jsonArray.length()) {
                    val order = jsonArray.getJSONObject(i)
                    val status = order.optString("paymentStatus", "")
                    // A missing createdAt becomes 0, so any pending entry without it always counts
                    // as overdue.
                    val createdAt = order.optLong("createdAt", 0)
                    
                    // 检查状态是否为 pending 且超过阈值时间
                    if (status == "pending" && (now - createdAt) > thresholdTime) {
                        pendingCount++
                    }
                }
                
                Log.d(TAG, "待支付订单数: $pendingCount")
                pendingCount
            } else {
                Log.e(TAG, "获取支付记录失败: ${response.code}")
                0
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查待支付订单异常", e)
            0
        }
    }
    
    private fun showPaymentReminder(pendingCount: Int) {
        // This runs before every reminder. Registering an existing channel ID again keeps its
        // importance and only refreshes the name and description.
        createNotificationChannel()
        
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens the app's
        // launch activity.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, 
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val title = appString(R.string.auto_l10n_4df66301ad6a)
        // Exactly one order selects the singular string. Any other count uses the formatted string
        // with pendingCount.
        val message = if (pendingCount == 1) {
            appString(R.string.auto_l10n_e684678c7833)
        } else {
            appString(R.string.auto_l10n_51dc3002804f, pendingCount)
        }
        
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_launcher_foreground_png)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed NOTIFICATION_ID makes each reminder replace the previous one instead of
        // stacking.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "支付提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "订阅支付提醒通知"
            enableVibration(true)
            setShowBadge(true)
        }
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
