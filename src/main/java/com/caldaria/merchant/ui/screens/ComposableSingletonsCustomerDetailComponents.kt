/*
 * Holds thirty composable content blocks as shared instances in one object, so callers can pass
 * the same lambda object on every composition instead of allocating a new one. Each field wraps a
 * separately defined block in composableLambdaInstance and casts the result to the plain function
 * type its slot expects. Twelve of them take a RowScope receiver for row content, and eighteen
 * take no receiver. All fields are created together the first time the object is accessed, and
 * none reads another, so their order has no effect. The fields are internal vars, so code in the
 * same module can replace one, and later reads of that field then get the replacement.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppression covers every cast below. composableLambdaInstance returns a general composable
 * lambda type, and a cast to a FunctionN with generic arguments cannot be checked at runtime. A
 * mismatch between a field's declared type and its wrapped block therefore only shows up when the
 * block is invoked.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsCustomerDetailComponents {
    /**
     * The first argument is the key the runtime uses for this lambda's group. Passing false turns
     * off read tracking, so replacing the block inside the instance does not invalidate
     * compositions that already called it. The Function3 form puts RowScope first, which matches a
     * row-content slot such as a button's content, and then takes the Composer and the Int change
     * flags.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        558610950,
        false,
        ComposableSingletonsCustomerDetailComponents1,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The number suffixes of the wrapped blocks do not follow field order. For example, lambda_2
     * wraps ...12 and lambda_3 wraps ...23, so look up the named block rather than inferring it
     * from the field number.
     */
    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        6562007,
        false,
        ComposableSingletonsCustomerDetailComponents12,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the first receiver-less field. Function2 takes only the Composer and the Int flags,
     * which fits a slot typed as a plain composable () -> Unit.
     */
    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        206876274,
        false,
        ComposableSingletonsCustomerDetailComponents23,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        568143615,
        false,
        ComposableSingletonsCustomerDetailComponents25,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -421237780,
        false,
        ComposableSingletonsCustomerDetailComponents26,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -633307854,
        false,
        ComposableSingletonsCustomerDetailComponents27,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -286475496,
        false,
        ComposableSingletonsCustomerDetailComponents28,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1033223781,
        false,
        ComposableSingletonsCustomerDetailComponents29,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        464042002,
        false,
        ComposableSingletonsCustomerDetailComponents30,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1569269689,
        false,
        ComposableSingletonsCustomerDetailComponents2,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -16144354,
        false,
        ComposableSingletonsCustomerDetailComponents3,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1952364181,
        false,
        ComposableSingletonsCustomerDetailComponents4,
    ) as Function2<Composer, Int, Unit>

    /**
     * From here the field types switch between the RowScope form and the receiver-less form, so
     * check each field's declared type before passing it to a slot.
     */
    internal var lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1698072507,
        false,
        ComposableSingletonsCustomerDetailComponents5,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1606698004,
        false,
        ComposableSingletonsCustomerDetailComponents6,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        775167776,
        false,
        ComposableSingletonsCustomerDetailComponents7,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        191562647,
        false,
        ComposableSingletonsCustomerDetailComponents8,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -823970248,
        false,
        ComposableSingletonsCustomerDetailComponents9,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1565603887,
        false,
        ComposableSingletonsCustomerDetailComponents10,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
        578682733,
        false,
        ComposableSingletonsCustomerDetailComponents11,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2062472481,
        false,
        ComposableSingletonsCustomerDetailComponents13,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -262814172,
        false,
        ComposableSingletonsCustomerDetailComponents14,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1110016715,
        false,
        ComposableSingletonsCustomerDetailComponents15,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        876045902,
        false,
        ComposableSingletonsCustomerDetailComponents16,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1390495541,
        false,
        ComposableSingletonsCustomerDetailComponents17,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1366588807,
        false,
        ComposableSingletonsCustomerDetailComponents18,
    ) as Function2<Composer, Int, Unit>

    internal var lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        631900484,
        false,
        ComposableSingletonsCustomerDetailComponents19,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -687868478,
        false,
        ComposableSingletonsCustomerDetailComponents20,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1589666586,
        false,
        ComposableSingletonsCustomerDetailComponents21,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1697843683,
        false,
        ComposableSingletonsCustomerDetailComponents22,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This last field wraps ...24. Because the whole object is built at once, any field added here
     * is also constructed on first access, even if only one field is ever read.
     */
    internal var lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2089655334,
        false,
        ComposableSingletonsCustomerDetailComponents24,
    ) as Function3<RowScope, Composer, Int, Unit>
}
