/*
 * Keeps fourteen composable lambdas for the payment records card as fields of one object. Each is
 * built once, when the object is first accessed, and the same instance is returned on every later
 * read. Thirteen come from orderPaymentRecordsCardLambda factory calls, and only the delete icon
 * is written inline. Fields with a RowScope receiver fit slots that lay out their content in a
 * row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

// compose 编译器生成的单例：订单付款记录卡片中无捕获的常量 lambda
object ComposableSingletonsOrderPaymentRecordsCardKt {
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = orderPaymentRecordsCardLambda1()
    /**
     * The field suffix does not follow the factory suffix: lambda-2 takes Lambda7, and lambda-10
     * to lambda-14 take Lambda2 to Lambda6.
     */
    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = orderPaymentRecordsCardLambda7()
    internal val `lambda-3`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda8()
    /**
     * Color.Unspecified keeps the drawable's own colors, and the null description keeps the icon
     * out of accessibility announcements.
     */
    internal val `lambda-4`: @Composable (() -> Unit) = { Icon(painter = hejiPainter(R.drawable.heji_utility_delete), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified) }
    internal val `lambda-5`: @Composable (RowScope.() -> Unit) = orderPaymentRecordsCardLambda10()
    internal val `lambda-6`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda11()
    internal val `lambda-7`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda12()
    internal val `lambda-8`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda13()
    internal val `lambda-9`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda14()
    internal val `lambda-10`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda2()
    internal val `lambda-11`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda3()
    internal val `lambda-12`: @Composable (() -> Unit) = orderPaymentRecordsCardLambda4()
    internal val `lambda-13`: @Composable (RowScope.() -> Unit) = orderPaymentRecordsCardLambda5()
    internal val `lambda-14`: @Composable (RowScope.() -> Unit) = orderPaymentRecordsCardLambda6()
}
