/*
 * Holds the receipt-order screen's composable content lambdas as single shared instances, so that
 * callers reuse one object per slot instead of creating a new lambda on each recomposition. Each
 * field wraps one ReceiptOrderScreenLambda block with composableLambdaInstance under its own
 * integer key, and the 25 keys are all different. Because these are properties of an object, the
 * first access to any one of them initializes all 25. The unchecked casts only change the static
 * type that callers see; the suppression above the object silences the warnings they raise.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable singletons と Composable インスタンスを保持するオブジェクト
 */
@Suppress("UNCHECKED_CAST")
object ReceiptOrderComposableSingletons {
    /**
     * The key identifies the composition group for this lambda, and false creates it untracked.
     * The result is cast to a (Composer, Int) function so it can be passed where a plain
     * composable content slot is expected; the Int carries the change flags that the runtime
     * passes.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -525984626,
        false,
        ReceiptOrderScreenLambda1
    ) as Function2<Composer, Int, Unit>


    /**
     * The field numbers do not follow the block numbers: lambda_2 wraps
     * ReceiptOrderScreenLambda12, and the blocks skipped here appear further down. Renumbering
     * either side means checking every use by name.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -707774769,
        false,
        ReceiptOrderScreenLambda12
    ) as Function2<Composer, Int, Unit>


    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1211513673,
        false,
        ReceiptOrderScreenLambda19
    ) as Function2<Composer, Int, Unit>


    /**
     * Unlike most fields here, this one and lambda_5 are typed with a RowScope receiver. They
     * therefore fit slots whose content runs inside a row, and they cannot be used where a
     * receiver-less (Composer, Int) lambda is required.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1138532692,
        false,
        ReceiptOrderScreenLambda20
    ) as Function3<RowScope, Composer, Int, Unit>


    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -775066194,
        false,
        ReceiptOrderScreenLambda21
    ) as Function3<RowScope, Composer, Int, Unit>


    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1521232064,
        false,
        ReceiptOrderScreenLambda22
    ) as Function2<Composer, Int, Unit>


    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1702965313,
        false,
        ReceiptOrderScreenLambda23
    ) as Function2<Composer, Int, Unit>


    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -470950536,
        false,
        ReceiptOrderScreenLambda24
    ) as Function2<Composer, Int, Unit>


    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1599296520,
        false,
        ReceiptOrderScreenLambda25
    ) as Function2<Composer, Int, Unit>


    /**
     * From here through lambda_19, the fields wrap blocks 2 to 11 in order. Blocks 13 to 18 come
     * after that.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
        94136255,
        false,
        ReceiptOrderScreenLambda2
    ) as Function2<Composer, Int, Unit>


    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -991693244,
        false,
        ReceiptOrderScreenLambda3
    ) as Function2<Composer, Int, Unit>


    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2131862829,
        false,
        ReceiptOrderScreenLambda4
    ) as Function2<Composer, Int, Unit>


    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1928387969,
        false,
        ReceiptOrderScreenLambda5
    ) as Function2<Composer, Int, Unit>


    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        226719440,
        false,
        ReceiptOrderScreenLambda6
    ) as Function2<Composer, Int, Unit>


    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
        750509928,
        false,
        ReceiptOrderScreenLambda7
    ) as Function2<Composer, Int, Unit>


    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1634493305,
        false,
        ReceiptOrderScreenLambda8
    ) as Function2<Composer, Int, Unit>


    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        457169463,
        false,
        ReceiptOrderScreenLambda9
    ) as Function2<Composer, Int, Unit>


    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1753005890,
        false,
        ReceiptOrderScreenLambda10
    ) as Function2<Composer, Int, Unit>


    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1842779261,
        false,
        ReceiptOrderScreenLambda11
    ) as Function2<Composer, Int, Unit>


    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -119837780,
        false,
        ReceiptOrderScreenLambda13
    ) as Function2<Composer, Int, Unit>


    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -671570590,
        false,
        ReceiptOrderScreenLambda14
    ) as Function2<Composer, Int, Unit>


    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1051370891,
        false,
        ReceiptOrderScreenLambda15
    ) as Function2<Composer, Int, Unit>


    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1885232860,
        false,
        ReceiptOrderScreenLambda16
    ) as Function2<Composer, Int, Unit>


    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1184957802,
        false,
        ReceiptOrderScreenLambda17
    ) as Function2<Composer, Int, Unit>


    /**
     * The last field wraps ReceiptOrderScreenLambda18. Together the fields cover blocks 1 through
     * 25, each exactly once.
     */
    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2018819771,
        false,
        ReceiptOrderScreenLambda18
    ) as Function2<Composer, Int, Unit>


}
