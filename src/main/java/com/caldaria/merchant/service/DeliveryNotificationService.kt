package com.caldaria.merchant.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.repository.DeliveryTaskRepository
import com.caldaria.merchant.data.repository.fetchTodayPendingCount
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Tells the driver how many delivery tasks are still open today, then stops itself. stop ends it
 * and takes its notification away (used at logout).
 */
@AndroidEntryPoint(Service::class)
class DeliveryNotificationService : Hilt_DeliveryNotificationService() {

    @Inject
    lateinit var deliveryTaskRepository: DeliveryTaskRepository

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val shopId = MerchantApplication.getCurrentShopId()
        if (shopId.isNullOrBlank()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        scope.launch {
            val pending = deliveryTaskRepository.fetchTodayPendingCount(shopId).getOrDefault(0)
            if (pending > 0) notifyPending(this@DeliveryNotificationService, pending)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "delivery_task_channel"
        private const val NOTIFICATION_ID = 3101

        private fun notifyPending(context: Context, pending: Int) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "配送任务", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground_png)
                .setContentTitle("配送任务")
                .setContentText("今天还有 $pending 个配送任务待完成")
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DeliveryNotificationService::class.java))
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }
}
