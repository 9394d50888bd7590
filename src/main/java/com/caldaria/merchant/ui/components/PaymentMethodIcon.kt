/*
 * Maps each payment method to a drawable and draws it as an icon. PaymentMethodIcon gets the
 * resource from paymentMethodIconRes and picks a painter. It always passes an unspecified tint, so
 * the drawable keeps its own colors.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PaymentMethod

/**
 * The when must cover every PaymentMethod value, so adding a value needs a new branch here.
 */
fun paymentMethodIconRes(method: PaymentMethod): Int = when (method) {
    PaymentMethod.CASH -> R.drawable.heji_payment_cash
    PaymentMethod.TRANSFER -> R.drawable.heji_payment_transfer
    PaymentMethod.WECHAT -> R.drawable.heji_payment_wechat_oil
    PaymentMethod.ALIPAY -> R.drawable.heji_payment_alipay_oil
    PaymentMethod.CARD -> R.drawable.heji_payment_bank_card
    PaymentMethod.OTHER -> R.drawable.heji_payment_other
}

@Composable
fun PaymentMethodIcon(
    method: PaymentMethod,
    modifier: Modifier = Modifier,
    contentDescription: String? = method.displayName,
) {
    val iconRes = paymentMethodIconRes(method)
    // Only WeChat and Alipay load through painterResource; every other method goes through
    // hejiPainter.
    val useOriginalColors = method == PaymentMethod.WECHAT || method == PaymentMethod.ALIPAY
    val painter = if (useOriginalColors) {
        painterResource(iconRes)
    } else {
        hejiPainter(iconRes)
    }

    Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = Color.Unspecified,
    )
}
