/*
 * Holds fourteen composable lambdas as properties of one object, each built by passing a
 * CreateDeliveryTaskScreenLambda block to composableLambdaInstance and casting the result to a
 * plain function type. Seven take only a Composer and an Int, while the other seven also take a
 * RowScope receiver, so they fit content slots that run inside a Row. An object's properties are
 * set once, when the object is first accessed, so every use shares the same instances. The
 * property numbers do not follow the wrapped block suffixes: for example, lambda_2 wraps Lambda7
 * and lambda_10 wraps Lambda2.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsCreateDeliveryTaskScreen {
    @kotlin.jvm.JvmSynthetic
    internal val lambda_1: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-1083786414, false,
        CreateDeliveryTaskScreenLambda1
    ) as (Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_2: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-969454447, false,
        CreateDeliveryTaskScreenLambda7
    ) as (Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_3: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-1551211678, false,
        CreateDeliveryTaskScreenLambda8
    ) as (Composer, Int) -> Unit

    /**
     * From here, entries of type Function3 take a RowScope first, so they can only be passed where
     * row-scoped content is expected. The cast decides which invoke signature callers see.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_4: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(1158763874, false,
        CreateDeliveryTaskScreenLambda9
    ) as (RowScope, Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_5: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(741987706, false,
        CreateDeliveryTaskScreenLambda10
    ) as (RowScope, Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_6: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-238439089, false,
        CreateDeliveryTaskScreenLambda11
    ) as (RowScope, Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_7: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(553445743, false,
        CreateDeliveryTaskScreenLambda12
    ) as (Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_8: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-483670834, false,
        CreateDeliveryTaskScreenLambda13
    ) as (Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_9: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-1520787411, false,
        CreateDeliveryTaskScreenLambda14
    ) as (Composer, Int) -> Unit

    /**
     * lambda_10 to lambda_12 wrap Lambda2 to Lambda4, so find a wrapped block by its name rather
     * than by the property number.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_10: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-301858912, false,
        CreateDeliveryTaskScreenLambda2
    ) as (RowScope, Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_11: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-296771998, false,
        CreateDeliveryTaskScreenLambda3
    ) as (RowScope, Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_12: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(493580513, false,
        CreateDeliveryTaskScreenLambda4
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * lambda_13 goes back to the two-argument shape and cannot stand in for a RowScope content
     * lambda.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_13: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-750292013, false,
        CreateDeliveryTaskScreenLambda5
    ) as (Composer, Int) -> Unit

    @kotlin.jvm.JvmSynthetic
    internal val lambda_14: kotlin.jvm.functions.Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> = composableLambdaInstance(-1697332245, false,
        CreateDeliveryTaskScreenLambda6
    ) as (RowScope, Composer, Int) -> Unit
}
