/*
 * Lays out the body of the stock-in dialog in Compose, plus the strip of voucher images it uses.
 * The caller owns every piece of state. This code reads the MutableState values to display them
 * and writes edits back into them, so the caller's recomposition sees each change. The quantity
 * card passes the MutableState objects themselves down to StockInSectionCardContent, while the
 * supplier card unwraps each one into a value and a setter lambda for StockInFieldsSection.
 * Voucher images are only shown here: tapping the add tile just sets showVoucherSource to true,
 * and the confirm button calls confirmStockIn only while canConfirm is true.
 */
package com.caldaria.merchant.ui.components.product

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockInQuantityConversion
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Body of the stock-in dialog: a header with the product name, current stock
 * and a close button, the scrollable section cards (quantity, supplier,
 * voucher images) and a confirm bar pinned at the bottom. All state is
 * hoisted in the outer dialog and passed in.
 */
@Composable
internal fun ProductStockInDialogContent(
    onDismiss: () -> Unit,
    colors: AppColors,
    productName: String,
    currentStock: Int,
    productUnit: String,
    inputModeOptions: List<String>,
    fieldShape: RoundedCornerShape,
    fieldColors: androidx.compose.material3.TextFieldColors,
    calculatedQuantity: Int,
    quantityConversion: StockInQuantityConversion?,
    inboundQty: Int,
    inputMode: MutableState<String>,
    inputWeight: MutableState<String>,
    quantity: MutableState<String>,
    product: Product?,
    unitPrice: MutableState<String>,
    priceLabel: String,
    supplierName: MutableState<String>,
    supplierPhone: MutableState<String>,
    receiptNumber: MutableState<String>,
    productionDateOrLot: MutableState<String>,
    reason: MutableState<String>,
    note: MutableState<String>,
    purchaseDateMillis: MutableState<Long>,
    shelfLifeMonths: MutableState<String>,
    voucherImages: MutableState<List<Uri>>,
    showVoucherSource: MutableState<Boolean>,
    confirmStockIn: () -> Unit,
    canConfirm: Boolean,
) {
    // The header and the confirm bar take their natural heights, and the middle column's
    // weight(1f) takes all the space left over. This keeps the confirm bar at the bottom however
    // long the form grows.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Places the title block, the stock badge and the close button from left to right. The
        // title block's weight pushes the badge and the button to the end of the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(
                    start = 20.dp,
                    end = 8.dp,
                    top = 16.dp,
                    bottom = 14.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) is measured after the badge and the close button, so it gets only the
            // width they leave. A long product name therefore cannot push them out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.inv_stock_in_title),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.textPrimary
                )
                // Limited to one line with the default overflow, so a longer name is clipped
                // rather than wrapped.
                Text(
                    text = productName,
                    fontSize = 13.sp,
                    color = colors.textSecondary,
                    maxLines = 1
                )
            }
            // The badge has an empty modifier and a flat pale fill with no elevation or border, so
            // it sizes to its text.
            androidx.compose.material3.Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFFECFDF5),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = null,
                modifier = Modifier
            ) {
                // The resource gets currentStock and productUnit as format arguments in that
                // order, so its placeholders must take an integer and then a string. For example,
                // 12 and "kg" are filled in as 12 and kg.
                Text(
                    text = stringResource(
                        R.string.inv_max_stockable,
                        currentStock,
                        productUnit
                    ),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(
                        horizontal = 10.dp,
                        vertical = 5.dp
                    )
                )
            }
            // Close only calls onDismiss and resets nothing here, so whatever is typed stays in
            // the hoisted states until the caller clears them.
            androidx.compose.material3.IconButton(
                onClick = onDismiss,
                content = {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.common_close),
                        tint = colors.textTertiary
                    )
                }
            )
        }
        // weight(1f) comes before verticalScroll, which gives the scroll a bounded height; without
        // it the column would measure to its full content and the scroll would never engage. The
        // positional arguments are enabled = true, no custom fling and no reverse scrolling.
        // Padding comes after the scroll, so it scrolls along with the cards.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState(), true, null, false)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The quantity card comes first. Its calculatedQuantity, quantityConversion,
            // currentStock and inboundQty are read-only inputs that the caller works out from the
            // states this card edits.
            StockInSectionCard(
                title = stringResource(R.string.inv_stock_in_qty),
                content = {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The mode chips write inputMode (and clear the weight for a plain count); the
                        // quantity and weight fields below write their hoisted states.
                        StockInSectionCardContent(
                            inputModeOptions = inputModeOptions,
                            colors = colors,
                            inputMode = inputMode,
                            inputWeight = inputWeight,
                            quantity = quantity,
                            productUnit = productUnit,
                            fieldShape = fieldShape,
                            fieldColors = fieldColors,
                            calculatedQuantity = calculatedQuantity,
                            quantityConversion = quantityConversion,
                            currentStock = currentStock,
                            inboundQty = inboundQty
                        )
                    }
                }
            )
            // Besides the supplier's name and phone, this card also holds the price, receipt
            // number, lot, reason, note, purchase date and shelf-life fields.
            StockInSectionCard(
                title = stringResource(R.string.inv_supplier),
                content = {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Reading each .value here makes this content recompose whenever any of
                        // these states changes. Every setter stores its raw input with no parsing
                        // or trimming, so unitPrice and shelfLifeMonths stay strings until the
                        // caller converts them.
                        StockInFieldsSection(
                            product = product,
                            priceLabel = priceLabel,
                            unitPrice = unitPrice.value,
                            onUnitPriceChange = { input: String -> unitPrice.value = input },
                            supplierName = supplierName.value,
                            onSupplierNameChange = { input: String -> supplierName.value = input },
                            supplierPhone = supplierPhone.value,
                            onSupplierPhoneChange = { input: String -> supplierPhone.value = input },
                            receiptNumber = receiptNumber.value,
                            onReceiptNumberChange = { input: String -> receiptNumber.value = input },
                            productionDateOrLot = productionDateOrLot.value,
                            onProductionDateOrLotChange = { input: String -> productionDateOrLot.value = input },
                            reason = reason.value,
                            onReasonChange = { input: String -> reason.value = input },
                            note = note.value,
                            onNoteChange = { input: String -> note.value = input },
                            purchaseDateMillis = purchaseDateMillis.value,
                            onPurchaseDateChange = { input: Long -> purchaseDateMillis.value = input },
                            shelfLifeMonths = shelfLifeMonths.value,
                            onShelfLifeMonthsChange = { input: String -> shelfLifeMonths.value = input },
                            colors = colors,
                            shape = fieldShape,
                            fieldColors = fieldColors
                        )
                    }
                }
            )
            // The voucher card gets a snapshot of the list and a callback that only raises
            // showVoucherSource. Adding the chosen image to voucherImages happens wherever that
            // flag is observed.
            StockInSectionCard(
                title = stringResource(R.string.inv_voucher_images),
                content = {
                    StockInVoucherImagesSection(
                        images = voucherImages.value,
                        colors = colors,
                        onRequestAdd = { showVoucherSource.value = true }
                    )
                }
            )
        }
        // Sits outside the scrolling column, so the confirm button stays visible. The 8dp shadow
        // sets it apart from the cards scrolling beneath it.
        androidx.compose.material3.Surface(
            modifier = Modifier,
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = null,
            content = {
                Button(
                    onClick = confirmStockIn,
                    colors = ButtonDefaults.buttonColors(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 16.dp,
                            vertical = 12.dp
                        ),
                    enabled = canConfirm,
                    elevation = ButtonDefaults.buttonElevation(0.dp),
                    shape = ButtonDefaults.shape,
                    border = null,
                    contentPadding = ButtonDefaults.ContentPadding,
                    content = {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = stringResource(R.string.inv_stock_in),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )
            }
        )
    }
}

/**
 * The voucher images picked so far, then a tile that asks for another while fewer than five are
 * held (the outer dialog keeps at most five).
 */
@Composable
private fun StockInVoucherImagesSection(
    images: List<Uri>,
    colors: AppColors,
    onRequestAdd: () -> Unit
) {
    // The row scrolls sideways within the full width, so thumbnails that don't fit on screen can
    // still be reached.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Coil loads each Uri asynchronously into a 72dp square, cropped to fill and clipped to
        // rounded corners. The thumbnails have no content description.
        images.forEach { uri ->
            AsyncImage(
                model = uri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp))
            )
        }
        // For example, with 4 images the add tile appears after them; at 5 or more, only the
        // thumbnails remain.
        if (images.size < 5) {
            // The tile's clip comes before background and clickable, so both the fill and the
            // touch ripple follow the 12dp rounded corners. Its 72dp size matches the thumbnails.
            Column(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surfaceBackground)
                    .clickable(onClick = onRequestAdd),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.Add, contentDescription = null, tint = colors.textSecondary)
                // Formats the current count into the resource. For example, two picked images pass
                // 2.
                Text(stringResource(R.string.inv_voucher_count, images.size), fontSize = 11.sp, color = colors.textTertiary)
            }
        }
    }
}
