/*
 * Launches the Alipay cashier through PayTask.payV2 and turns the raw result map into a PayResult.
 * pay runs the blocking call on a new thread and posts the result to the main looper, while
 * payAsync runs it on the IO dispatcher and returns it from a suspend call. Both routes share
 * parseResult, and both turn any exception into a PayResult with status RESULT_FAILED instead of
 * throwing. getResultMessage maps a status code to display text, and getSDKVersion reads the
 * version from its own PayTask.
 */
package com.caldaria.merchant.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.caldaria.merchant.R
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝支付辅助类（SDK方式）
 *
 * 使用支付宝移动支付 SDK 直接在 APP 内拉起收银台
 */
object AlipayHelper {

    private const val TAG = "AlipayHelper"

    // 支付结果状态码
    const val RESULT_SUCCESS = "9000"        // 支付成功
    const val RESULT_PROCESSING = "8000"     // 正在处理中，支付结果未知
    const val RESULT_FAILED = "4000"         // 支付失败
    const val RESULT_CANCELLED = "6001"      // 用户取消
    const val RESULT_NETWORK_ERROR = "6002"  // 网络连接出错
    const val RESULT_REPEAT = "5000"         // 重复请求
    const val RESULT_UNKNOWN = "6004"        // 支付结果未知

    /**
     * 调用支付宝SDK进行支付
     *
     * 注意：payV2 是阻塞方法，必须在子线程调用
     *
     * @param activity 当前 Activity
     * @param orderString 服务端生成的订单信息字符串（已签名）
     * @param callback 支付结果回调（在主线程执行）
     */
    fun pay(
        activity: Activity,
        orderString: String,
        callback: (PayResult) -> Unit
    ) {
        Log.d(TAG, "开始支付宝支付(SDK), orderString长度=${orderString.length}")
        // take(500) caps the logged text at 500 characters; a shorter string is logged whole,
        // still followed by the ellipsis.
        Log.d(TAG, "orderString内容: ${orderString.take(500)}...")

        // 在子线程调用 payV2（阻塞方法）
        Thread {
            try {
                // A new PayTask bound to the given activity is built for every payment.
                val alipay = PayTask(activity)
                val rawResult = alipay.payV2(orderString, true)
                Log.d(TAG, "支付宝SDK返回结果: $rawResult")

                // The map is parsed on the worker thread, so only the finished PayResult crosses
                // to the main thread.
                val payResult = parseResult(rawResult)

                // 切回主线程执行回调
                Handler(Looper.getMainLooper()).post {
                    // The callback runs on the UI thread because this block was posted to the main
                    // looper, and it runs once per pay call, either here or in the catch branch.
                    callback(payResult)
                }
            } catch (e: Exception) {
                // An exception from PayTask or parsing never escapes the worker thread; the caller
                // still gets a failed PayResult whose memo comes from appString with a string
                // resource and the exception message.
                Log.e(TAG, "支付宝SDK调用异常: ${e.message}", e)
                Handler(Looper.getMainLooper()).post {
                    callback(
                        PayResult(
                            resultStatus = RESULT_FAILED,
                            result = "",
                            memo = appString(R.string.auto_l10n_614310e78158, e.message),
                            isSuccess = false
                        )
                    )
                }
            }
        }.start()
    }

    /**
     * 异步支付（使用协程，在 IO 线程执行）
     */
    suspend fun payAsync(
        activity: Activity,
        orderString: String
    ): PayResult = withContext(Dispatchers.IO) {
        // withContext(Dispatchers.IO) keeps the blocking payV2 off the caller's thread, so this
        // can be called from the main dispatcher.
        try {
            Log.d(TAG, "开始支付宝支付(协程SDK), orderString长度=${orderString.length}")

            val alipay = PayTask(activity)
            val rawResult = alipay.payV2(orderString, true)
            Log.d(TAG, "支付宝SDK返回结果: $rawResult")

            parseResult(rawResult)
        } catch (e: Exception) {
            Log.e(TAG, "支付宝SDK异常: ${e.message}", e)
            // This is the same failure shape that pay builds, so both routes hand back one result
            // type; result is empty because the SDK returned nothing.
            PayResult(
                resultStatus = RESULT_FAILED,
                result = "",
                memo = appString(R.string.auto_l10n_614310e78158, e.message),
                isSuccess = false
            )
        }
    }

    /**
     * 解析支付结果
     */
    private fun parseResult(rawResult: Map<String, String>): PayResult {
        // Missing keys become empty strings, so a map without resultStatus still parses, with
        // isSuccess false.
        val resultStatus = rawResult["resultStatus"] ?: ""
        val result = rawResult["result"] ?: ""
        val memo = rawResult["memo"] ?: ""

        Log.d(TAG, "解析支付结果: resultStatus=$resultStatus, memo=$memo")

        // isSuccess is true only for exactly "9000"; "8000" gives false even though that payment
        // may still complete.
        return PayResult(
            resultStatus = resultStatus,
            result = result,
            memo = memo,
            isSuccess = (resultStatus == RESULT_SUCCESS)
        )
    }

    /**
     * 获取支付状态描述
     */
    fun getResultMessage(resultStatus: String): String {
        // Codes outside the seven constants fall to else, which echoes the code back, e.g. "7000"
        // gives 未知错误(7000) and an empty code gives 未知错误().
        return when (resultStatus) {
            RESULT_SUCCESS -> "支付成功"
            RESULT_PROCESSING -> "支付处理中，请稍后查询订单状态"
            RESULT_FAILED -> "支付失败"
            RESULT_CANCELLED -> "用户取消支付"
            RESULT_NETWORK_ERROR -> "网络错误，请检查网络后重试"
            RESULT_REPEAT -> "重复请求"
            RESULT_UNKNOWN -> "支付结果未知，请查询订单状态"
            else -> "未知错误($resultStatus)"
        }
    }

    /**
     * 获取 SDK 版本号
     */
    fun getSDKVersion(activity: Activity): String {
        // Any exception while creating the PayTask or reading its version yields "unknown" instead
        // of propagating.
        return try {
            val alipay = PayTask(activity)
            alipay.version
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * 支付结果数据类
     */
    data class PayResult(
        val resultStatus: String,   // 状态码
        val result: String,         // 交易详情（同步返回）
        val memo: String,           // 错误码对应的描述信息
        val isSuccess: Boolean      // 是否支付成功
    )
}
