/*
 * Runs a single field location request through the Baidu location SDK and returns bd09ll
 * coordinates with the detailed address, or null. The locate function switches to the main thread
 * and starts a repeating LocationClient. It then suspends until one of three things resumes it: a
 * callback with a non-blank address, the timeout, or a start failure. On timeout, the newest
 * coordinate-only fix is returned. The volatile lastFailure text is written by all these paths and
 * exposed through lastFailureHint, so it explains a null or addressless result.
 */
package com.caldaria.merchant.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.caldaria.merchant.utils.AppLogger
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 百度现场定位：返回坐标与百度地图详细地址。
 *
 * 坐标系使用 bd09ll。
 */
object BaiduFieldLocationService {

    private const val TAG = "BaiduFieldLocation"

    /**
     * Written by SDK callbacks and by locate, and readable from any thread; each locate call first
     * resets it to the timeout hint.
     */
    @Volatile
    private var lastFailure: String = "百度定位未返回结果"

    /**
     * Any failure from the static SDK call is only logged, so callers get no signal that the flag
     * was not applied.
     */
    fun agreePrivacy(agreed: Boolean) {
        runCatching { LocationClient.setAgreePrivacy(agreed) }.onFailure {
            AppLogger.e(TAG, it) { "设置百度定位隐私状态失败" }
        }
    }

    fun lastFailureHint(): String = lastFailure

    /**
     * Returns null if no valid coordinates arrived within timeoutMillis (12 000 ms by default) or
     * if the client failed to start. Returns a result with a blank detailedAddress if only
     * coordinates arrived in time.
     */
    suspend fun locate(context: Context, timeoutMillis: Long = 12_000): FieldLocationResult? =
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { cont ->
                val app = context.applicationContext
                val handler = Handler(Looper.getMainLooper())
                // Lets only the first of a complete fix, the timeout or a start failure end the
                // request.
                var completed = false
                // Overwritten by every valid callback, so the timeout returns the newest fix, not
                // the most precise one.
                var bestResult: FieldLocationResult? = null
                lateinit var client: LocationClient

                // Stops the timer and the client before resuming. Repeat calls do nothing, and
                // resume is skipped once the coroutine is no longer active.
                fun finish(value: FieldLocationResult?) {
                    if (completed) return
                    completed = true
                    handler.removeCallbacksAndMessages(null)
                    runCatching { client.stop() }
                    if (cont.isActive) cont.resume(value)
                }

                val listener = object : BDAbstractLocationListener() {
                    override fun onReceiveLocation(location: BDLocation?) {
                        if (location == null) {
                            lastFailure = "百度定位回调为空"
                            AppLogger.w(TAG) { "百度定位回调为空" }
                            return
                        }
                        AppLogger.d(TAG) {
                            "定位回调 locType=${location.locType}, description=${location.locTypeDescription ?: ""}, hasAddress=${!location.addrStr.isNullOrBlank()}"
                        }
                        val lat = location.latitude
                        val lng = location.longitude
                        // A zero latitude or longitude counts as no fix. Only the hint is updated,
                        // and polling continues until the timeout.
                        if (lat == 0.0 || lng == 0.0) {
                            lastFailure = failureMessage(location.locType, location.locTypeDescription.orEmpty())
                            return
                        }
                        val addr = location.addrStr.orEmpty().trim()
                        val desc = location.locationDescribe.orEmpty().trim()
                        val current = FieldLocationResult(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            detailedAddress = addr,
                            locationDescribe = desc,
                            radiusMeters = location.radius,
                        )
                        bestResult = current
                        // A fix without an address does not finish the request, so a later
                        // callback that carries an address can still complete it.
                        if (addr.isBlank()) {
                            lastFailure = "已获得坐标，但百度未返回详细地址（返回码 ${location.locType}）"
                        }
                        if (addr.isNotBlank()) {
                            finish(current)
                        }
                    }

                    // Diagnostics only update the hint and never end the request.
                    override fun onLocDiagnosticMessage(locType: Int, diagnosticType: Int, diagnosticMessage: String?) {
                        lastFailure = diagnosticMessage?.takeIf { it.isNotBlank() }
                            ?: failureMessage(locType, "诊断码 $diagnosticType")
                        AppLogger.w(TAG) {
                            "定位诊断 locType=$locType diagnosticType=$diagnosticType message=${diagnosticMessage ?: ""}"
                        }
                    }
                }

                try {
                    // Reset before starting so that, if no callback arrives, the hint reports the
                    // timeout and not an earlier call's failure.
                    lastFailure = "百度定位等待超时"
                    client = LocationClient(app)
                    client.registerLocationListener(listener)
                    val option = LocationClientOption().apply {
                        setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
                        setCoorType("bd09ll")
                        setOpenGps(true)
                        setIsNeedAddress(true)
                        setNeedNewVersionRgc(true)
                        setIsNeedLocationDescribe(true)
                        setIsNeedLocationPoiList(false)
                        // A 1000 ms scan span with once-location off gives repeated fixes, roughly
                        // twelve chances within the default timeout.
                        setScanSpan(1000)
                        isOnceLocation = false
                    }
                    client.setLocOption(option)
                    // Posted before start, so even an SDK that never calls back ends the
                    // suspension after timeoutMillis.
                    handler.postDelayed({ finish(bestResult) }, timeoutMillis)
                    // Cancellation only releases the timer and client, because a cancelled
                    // continuation needs no resume.
                    cont.invokeOnCancellation {
                        handler.removeCallbacksAndMessages(null)
                        runCatching { client.stop() }
                    }
                    client.start()
                } catch (e: Throwable) {
                    lastFailure = "百度定位启动失败：${e.message.orEmpty()}"
                    AppLogger.e(TAG, e) { "百度现场定位启动失败" }
                    finish(null)
                }
            }
        }

    /**
     * Codes from 501 to 700 get an AK-specific hint with a generic fallback, so 603, for example,
     * yields the generic AK text containing 603. Any other unlisted code uses the SDK description,
     * or a generic message with the code when the description is blank.
     */
    private fun failureMessage(locType: Int, description: String): String =
        when (locType) {
            167 -> "百度服务端无法定位，请确认手机定位开关和定位权限"
            62 -> "无法获取定位依据，请打开 Wi-Fi、移动网络和手机定位"
            63 -> "定位网络请求失败，请检查网络后重试"
            162 -> "百度定位组件加载异常"
            in 501..700 -> {
                when (locType) {
                    502 -> "百度地图 AK 参数错误"
                    505 -> "百度地图 AK 不存在或无效"
                    601 -> "百度地图 AK 对应服务未启用，请在控制台启用 Android 定位 SDK"
                    602 -> "百度地图 AK 与正式签名 SHA1 或包名不匹配"
                    else -> "百度地图 AK 校验失败（返回码 $locType）"
                }
            }
            else -> description.ifBlank { "百度定位失败（返回码 $locType）" }
        }
}
