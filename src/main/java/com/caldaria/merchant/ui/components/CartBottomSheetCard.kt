/*
 * Wraps the cart bottom-sheet content in a full-size rounded, elevated card and passes every cart
 * value and callback down unchanged. The caller owns all cart data and actions. This card only
 * chooses the look: the corner radius follows the small-phone flag, and the background comes from
 * the theme colors. The two MutableState flags go down as the same objects, so any toggle made
 * inside the content is visible to the caller and survives recomposition of this card.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProfitLineResult
import com.caldaria.merchant.ui.theme.AppColors

/**
 * The class implements a composable function type taking BoxScope, so an instance can be passed
 * wherever a BoxScope content lambda is expected. Its properties are stored only to be forwarded.
 * Each value in selectedProducts is a Product with a Double and an Int.
 */
internal class CartBottomSheetCard(
    private val isSmallPhone: Boolean,
    private val colors: AppColors,
    private val selectedProducts: List<Triple<Product, Double, Int>>,
    private val onDismiss: () -> Unit,
    private val isNarrowPhone: Boolean,
    private val showProfit: MutableState<Boolean>,
    private val onClearCart: () -> Unit,
    private val cartProfitResults: List<ProfitLineResult>,
    private val onUpdateQuantity: (Int, Int) -> Unit,
    private val onUpdatePrice: (Int, Double) -> Unit,
    private val onRemoveItem: (Int) -> Unit,
    private val orderNote: String,
    private val onNotesChange: (String) -> Unit,
    private val paidAmount: String,
    private val onPaidAmountChange: (String) -> Unit,
    private val showPaymentMethods: MutableState<Boolean>,
    private val paymentMethod: PaymentMethod,
    private val onPaymentMethodChange: (PaymentMethod) -> Unit,
    private val currentTotalAmount: Double,
    private val vipLevel: CustomerVipLevel,
    private val originalTotalAmount: Double,
    private val onCreateOrder: () -> Unit,
    private val discountRate: Double,
    private val unavailableProfitProducts: List<String>,
    private val totalProfit: Double
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(animatedDialogEntrance: BoxScope) {
        // The corner radius is 22 dp on small phones and 28 dp otherwise. The elevation is a fixed
        // 8 dp.
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(if (isSmallPhone) 22.dp else 28.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Every argument is passed through by the same name with no conversion or filtering. A
            // new parameter in the content must be added both to this constructor and here.
            CartBottomSheetContent(
                colors = colors,
                isSmallPhone = isSmallPhone,
                selectedProducts = selectedProducts,
                onDismiss = onDismiss,
                isNarrowPhone = isNarrowPhone,
                showProfit = showProfit,
                onClearCart = onClearCart,
                cartProfitResults = cartProfitResults,
                onUpdateQuantity = onUpdateQuantity,
                onUpdatePrice = onUpdatePrice,
                onRemoveItem = onRemoveItem,
                orderNote = orderNote,
                onNotesChange = onNotesChange,
                paidAmount = paidAmount,
                onPaidAmountChange = onPaidAmountChange,
                showPaymentMethods = showPaymentMethods,
                paymentMethod = paymentMethod,
                onPaymentMethodChange = onPaymentMethodChange,
                currentTotalAmount = currentTotalAmount,
                vipLevel = vipLevel,
                originalTotalAmount = originalTotalAmount,
                onCreateOrder = onCreateOrder,
                discountRate = discountRate,
                unavailableProfitProducts = unavailableProfitProducts,
                totalProfit = totalProfit
            )
        }
    }
}
