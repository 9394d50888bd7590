/*
 * Holds prebuilt composable lambdas for the receipt viewer as fields of one object, so each is
 * created once when the object initializes and is then reused rather than allocated on every
 * composition. Each field wraps the singleton INSTANCE of a lambda class in
 * composableLambdaInstance, with an integer key and tracked set to false. It then casts the result
 * to the function shape its callers invoke.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas used by PaperReceiptViewer, each registered under its compose group key.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PaperReceiptViewerKt` {
  /**
   * Function2<Composer, Int, Unit> is the shape of a composable that takes no parameters,
   * receiving only the Composer and an Int of change flags; the unchecked cast is what lets the
   * returned lambda be stored under that type.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
    38633198, false, `ComposableSingletons$PaperReceiptViewerKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
  /**
   * The number in a field name does not follow the number of the INSTANCE class, so lambda_10
   * wraps class $2; find a field's body by the class it references, not by its name.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1791240609, false, `ComposableSingletons$PaperReceiptViewerKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -817826752, false, `ComposableSingletons$PaperReceiptViewerKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1200739741, false, `ComposableSingletons$PaperReceiptViewerKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1781898022, false, `ComposableSingletons$PaperReceiptViewerKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
  /**
   * Function3 with RowScope as its first argument is the shape of a composable with a RowScope
   * receiver, such as content placed inside a row-based slot.
   */
  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    2123402397, false, `ComposableSingletons$PaperReceiptViewerKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -1887156145, false, `ComposableSingletons$PaperReceiptViewerKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -921046302, false, `ComposableSingletons$PaperReceiptViewerKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1905424336, false, `ComposableSingletons$PaperReceiptViewerKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    581020052, false,
    `ComposableSingletons$PaperReceiptViewerKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
    399014174, false, `ComposableSingletons$PaperReceiptViewerKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1536624445, false, `ComposableSingletons$PaperReceiptViewerKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    2020686792, false,
    `ComposableSingletons$PaperReceiptViewerKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    1097519366, false,
    `ComposableSingletons$PaperReceiptViewerKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
