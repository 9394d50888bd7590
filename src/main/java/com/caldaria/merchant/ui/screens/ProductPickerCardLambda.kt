/*
 * Draws the quick-add form inside a full-width card with 16dp side padding and rounded corners.
 * The constructor only holds the form's shared state holders (visibility flag, name, price and
 * unit text), the context and the selection callback, and hands them unchanged to
 * QuickAddFormContent.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.theme.AppColors

// Tinted, flat card that hosts the quick-add form inside the product picker.
internal class ProductPickerCardLambda(
    private val accentColor: Color,
    private val showQuickAdd: MutableState<Boolean>,
    private val colors: AppColors,
    private val newProductName: MutableState<String>,
    private val newProductPrice: MutableState<String>,
    private val newProductUnit: MutableState<String>,
    private val context: Context,
    private val onSelect: (Product) -> Unit
) {

    /**
     * Taking an AnimatedVisibilityScope gives this object the shape of an AnimatedVisibility
     * content lambda; the card it draws does not depend on that scope.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Alpha 0.08 keeps the accent hue as a faint wash, and zero elevation removes the shadow.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = accentColor.copy(alpha = 0.08f)),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // A new form object is built on each recomposition. This is harmless because the
            // edited values live in the shared MutableState holders. Passing this gives the form
            // the Card's ColumnScope.
            QuickAddFormContent(
                accentColor,
                showQuickAdd,
                colors,
                newProductName,
                newProductPrice,
                newProductUnit,
                context,
                onSelect
            )(this)
        }
    }
}
