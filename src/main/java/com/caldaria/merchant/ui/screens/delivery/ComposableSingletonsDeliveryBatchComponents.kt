/*
 * Gathers twenty-seven composable lambdas for the delivery batch components into one object, so
 * callers reach each one through a single holder. Each property only forwards a value defined
 * elsewhere in this package and builds no UI itself. Fifteen of them take no receiver. The other
 * twelve need a RowScope receiver, so they can only be placed in Row-style content slots.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Property numbers do not follow the suffixes of the values they point to: lambda2 takes
 * ComposableSingletonsDeliveryBatchComponents12, lambda3 through lambda8 take 21 to 26, and
 * lambda10 takes 2. Check the right-hand side before reusing one.
 */
internal object ComposableSingletonsDeliveryBatchComponents {
    val lambda1: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents1
    val lambda2: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents12
    val lambda3: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents21
    val lambda4: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents22
    val lambda5: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents23
    val lambda6: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents24
    val lambda7: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents25
    val lambda8: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents26
    val lambda9: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents27
    val lambda10: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents2
    val lambda11: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents3
    val lambda12: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents4
    val lambda13: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents5
    val lambda14: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents6
    val lambda15: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents7
    /**
     * lambda16 resolves to the white check icon defined in
     * ComposableSingletonsDeliveryBatchComponents8.
     */
    val lambda16: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents8
    /**
     * lambda17 resolves to the camera icon and take-photo label in
     * ComposableSingletonsDeliveryBatchComponents9, and its type ties it to a RowScope receiver.
     */
    val lambda17: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents9
    val lambda18: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents10
    val lambda19: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents11
    val lambda20: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents13
    val lambda21: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents14
    val lambda22: @Composable () -> Unit = ComposableSingletonsDeliveryBatchComponents15
    val lambda23: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents16
    val lambda24: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents17
    val lambda25: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents18
    val lambda26: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents19
    val lambda27: @Composable RowScope.() -> Unit = ComposableSingletonsDeliveryBatchComponents20
}
