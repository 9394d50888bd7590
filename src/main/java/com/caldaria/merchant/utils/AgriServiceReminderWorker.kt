/*
 * Posts one high-priority reminder notification listing service cases whose follow-up time has
 * passed and whose status differs from "已完成". A date string kept in shared preferences limits the
 * reminder to one notification per calendar day. It uses the device's default time zone. schedule
 * keeps a unique periodic run every 12 hours. checkNow triggers an extra one-off run that still
 * passes through the same daily check.
 */
package com.caldaria.merchant.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.caldaria.merchant.R
import com.caldaria.merchant.data.repository.AgriServiceRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class AgriServiceReminderWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val now = System.currentTimeMillis()
        val due = AgriServiceRepository.getAllCases()
            .filter { it.status != "已完成" && (it.nextFollowUpAt ?: Long.MAX_VALUE) <= now }
        // Returning before the date check means a day with nothing due does not use up that day's
        // notification.
        if (due.isEmpty()) return Result.success()
        // Notify at most once per day
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString("last_date", null) == today) return Result.success()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, "农技服务回访", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "提醒需要回访的农技服务客户"
        }
        // Creating the channel on every run is harmless, because the system keeps an existing
        // channel with the same id and only updates its name and description.
        manager.createNotificationChannel(channel)

        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every run reuse and refresh the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // For example, with five due cases the title shows 5 but the text names only the first
        // three.
        val preview = due.take(3).joinToString("、") { "${it.customerName}(${it.cropName})" }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground_png)
            .setContentTitle("有 ${due.size} 个农技服务需要回访")
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$preview 等服务档案已到回访日期，请及时跟进。"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The fixed id makes each new reminder replace the previous one instead of stacking.
        manager.notify(2307, notification)
        // The date is stored only after notify, so a run that throws earlier leaves the day
        // unmarked.
        prefs.edit().putString("last_date", today).apply()
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "agri_service_follow_up"
        private const val CHANNEL_ID = "agri_service_follow_up"
        private const val PREFS_NAME = "agri_service_reminder"

        fun schedule(context: Context) {
            // KEEP leaves an existing schedule untouched, so calling this on every start does not
            // reset the 12-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AgriServiceReminderWorker>(12, TimeUnit.HOURS).build()
            )
        }

        fun checkNow(context: Context) {
            // This plain enqueue is not unique, so repeated calls each add a separate run.
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<AgriServiceReminderWorker>().build()
            )
        }
    }
}
