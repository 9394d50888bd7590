/*
 * Shows purchase batches with their expiry state, filtered by an expiry chip and a warehouse menu,
 * and opens a detail dialog for a chosen batch. ProductExpiryScreen wires an ExpiryInventoryState
 * and navigation into ProductExpiryContent. ProductExpiryContent keeps the filter, the warehouse
 * and the selection in saveable state keyed on state.scope.key, so all three reset when that key
 * changes. The filtered list goes to ProductExpiryBatchList along with the selection holder.
 * ProductExpiryBatchItem cards write a tapped batch id into that MutableState, and
 * ProductExpiryContent reads it back to show PurchaseBatchDetailDialog. Expired or not is decided
 * through BatchExpiry.daysUntil against state.today.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.state.ExpiryInventoryState
import com.caldaria.merchant.ui.state.rememberExpiryInventoryState
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.BatchExpiry
import com.caldaria.merchant.ui.components.product.formatBatchDate
import com.caldaria.merchant.data.model.PurchaseBatch
import coil.compose.AsyncImage
import com.caldaria.merchant.data.api.ApiConfig

/**
 * Binds the content to real navigation: back pops the stack, and the stock button navigates to the
 * product_detail route with the id URI-encoded so an id holding slashes or spaces stays one path
 * segment. Product lookup goes to ProductRepository by id.
 */
@Composable
fun ProductExpiryScreen(navController: NavController) {
    val state = rememberExpiryInventoryState()
    ProductExpiryContent(
        state = state,
        onBack = { navController.popBackStack() },
        onOpenStock = { productId ->
            navController.navigate("product_detail/${Uri.encode(productId)}")
        },
        productForId = { id -> ProductRepository.getProductById(id) },
    )
}

/**
 * Takes its data and effects as parameters, so any ExpiryInventoryState and callbacks can drive
 * it. productForId is called during composition, only for the selected batch, to get the dialog
 * image, and it may return null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductExpiryContent(
    state: ExpiryInventoryState,
    onBack: () -> Unit,
    onOpenStock: (String) -> Unit,
    productForId: (String) -> Product?,
) {
    val colors = AppTheme.colors
    // Values 0, 1 and 2 follow the chip order below. Keying on state.scope.key drops the saved
    // value when the scope changes.
    var filterIndex by rememberSaveable(state.scope.key) { mutableIntStateOf(0) }
    // Holds the warehouse id written by the menu, with "" for batches that have no id; null means
    // no warehouse filter.
    var warehouseName by rememberSaveable(state.scope.key) { mutableStateOf<String?>(null) }
    // Plain remember, so the menu comes back closed after recreation, unlike the saved choices.
    var warehouseMenuOpen by remember { mutableStateOf(false) }
    // Kept as the MutableState object and not only delegated, so the same holder can be handed to
    // the list, which sets it, while the delegate below reads and clears it.
    val selectedBatchIdState = rememberSaveable(state.scope.key) { mutableStateOf<String?>(null) }
    var selectedBatchId by selectedBatchIdState

    // One batch per distinct warehouse id (missing ids count as "").
    val warehouses = state.batches
        .distinctBy { it.warehouseId.orEmpty() }

    // Applies the warehouse check first, then the expiry rule. Example: a batch in warehouse "w1"
    // with daysUntil -3 passes filter 1 when warehouseName is "w1" or null. It fails filter 2, and
    // it is dropped when warehouseName is "w2".
    val batches = state.batches.filter { batch ->
        if (warehouseName != null && (batch.warehouseId ?: "") != warehouseName) return@filter false
        when (filterIndex) {
            // Filters 1 and 2 skip a batch for which daysUntil returns null.
            1 -> BatchExpiry.daysUntil(batch.expiryDate, state.today)?.let { it < 0 } == true
            // Zero counts here, so a batch whose daysUntil is 0 shows under index 2 and not under
            // 1.
            2 -> BatchExpiry.daysUntil(batch.expiryDate, state.today)?.let { it >= 0 } == true
            else -> true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.expiry_list_title),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.cardBackground,
                    titleContentColor = colors.textPrimary,
                ),
            )
        },
        containerColor = colors.pageBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Scrolls sideways, so the chips stay on one line on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each entry's position becomes filterIndex, so reordering these entries changes
                // which rule each chip applies.
                listOf(
                    R.string.expiry_filter_all,
                    R.string.expiry_filter_expired,
                    R.string.expiry_filter_soon,
                ).forEachIndexed { index, res ->
                    FilterChip(
                        selected = filterIndex == index,
                        onClick = { filterIndex = index },
                        label = { Text(stringResource(res), fontSize = 12.sp) },
                    )
                }
            }

            // The Box anchors the DropdownMenu to the button, so the menu opens at the button's
            // position.
            Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                TextButton(onClick = { warehouseMenuOpen = true }) {
                    Text(
                        when (val selected = warehouseName) {
                            // null shows the "all" label. A warehouse without a name gets the unnamed
                            // label, but it stays a distinct choice from "all".
                            null -> stringResource(R.string.stock_warehouse_all)
                            else -> warehouses.firstOrNull { it.warehouseId.orEmpty() == selected }
                                ?.warehouseName?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.common_unnamed)
                        },
                        color = colors.textPrimary,
                    )
                    Icon(Icons.Default.ExpandMore, contentDescription = null, tint = colors.textSecondary)
                }
                DropdownMenu(
                    expanded = warehouseMenuOpen,
                    onDismissRequest = { warehouseMenuOpen = false },
                ) {
                    // Resetting to null, not "", keeps "all" apart from the warehouse with no id.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.stock_warehouse_all)) },
                        onClick = {
                            warehouseName = null
                            warehouseMenuOpen = false
                        },
                    )
                    // Adds one entry per distinct id. The label comes from the first batch's
                    // warehouseName for that id, so two ids with the same name appear as two
                    // identical entries.
                    warehouses.forEach { warehouseBatch ->
                        val name = warehouseBatch.warehouseId.orEmpty()
                        DropdownMenuItem(
                            text = {
                                Text(
                                    warehouseBatch.warehouseName?.takeIf { it.isNotBlank() }
                                        ?: stringResource(R.string.common_unnamed)
                                )
                            },
                            onClick = {
                                warehouseName = name
                                warehouseMenuOpen = false
                            },
                        )
                    }
                }
            }

            // The list below is still composed when empty, so this text is the only visible
            // content in that case.
            if (batches.isEmpty()) {
                Text(
                    text = stringResource(R.string.expiry_list_empty),
                    color = colors.textSecondary,
                    modifier = Modifier.padding(24.dp),
                )
            }

            // Gets the filtered batches plus selectedBatchIdState itself, so a tap in the list can
            // set the selection that the dialog below reads.
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must be unique batch ids, since LazyColumn rejects duplicate keys.
                ProductExpiryBatchList(batches, state, productForId, colors, selectedBatchIdState, onOpenStock)(this)

            }
        }
    }

    // Looks the id up in state.batches rather than the filtered list, so changing a filter keeps
    // an open dialog. If no batch has that id, no dialog shows, while the id stays saved.
    selectedBatchId?.let { batchId ->
        val batch = state.batches.firstOrNull { it.id == batchId }
        if (batch != null) {
            // A missing product or image yields null, which the dialog treats as no image.
            val imageUrl = productForId(batch.productId)?.imageUrl
            PurchaseBatchDetailDialog(
                batch = batch,
                productImgUrl = imageUrl,
                onDismiss = { selectedBatchId = null },
            )
        }
    }
}

/**
 * Shows the batch fields with fallbacks: a dash for a missing expiry date and the unspecified
 * label for a null or blank warehouse name. Both an outside dismiss and the close button call
 * onDismiss, which clears the selection.
 */
@Composable
private fun PurchaseBatchDetailDialog(
    batch: PurchaseBatch,
    productImgUrl: String?,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(batch.productName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Blank strings count as missing, so the 120 dp image slot appears only for a
                // non-blank path, which is passed through ApiConfig.getImageUrl before AsyncImage
                // loads it.
                if (!productImgUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = ApiConfig.getImageUrl(productImgUrl),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                    )
                }
                Text(stringResource(R.string.expiry_batch_label, batch.batchNumber))
                // The quantity is turned into a string and passed with the unit as the two format
                // arguments.
                Text(stringResource(R.string.expiry_remaining_label, batch.remainingQuantity.toString(), batch.unit))
                Text(stringResource(R.string.expiry_date_label, batch.expiryDate?.let(::formatBatchDate) ?: "—"))
                Text(
                    stringResource(
                        R.string.expiry_warehouse_label,
                        batch.warehouseName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.expiry_warehouse_unspecified)
                    )
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
    )
}

// One batch card: a tap opens the batch dialog, the button opens the product's stock.
internal class ProductExpiryBatchItem(
    private val batches: List<PurchaseBatch>,
    private val state: ExpiryInventoryState,
    private val productForId: (String) -> Product?,
    private val colors: AppColors,
    private val selectedBatchId: MutableState<String?>,
    private val onOpenStock: (String) -> Unit
) {
    /**
     * Draws the card for batches[index], so index must lie within batches or the lookup throws.
     * The expiry state is recomputed against state.today on each recomposition.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val batch = batches[index]
        // Unlike the filters, a null daysUntil becomes 0 here, so such a batch shows as not
        // expired with the warning icon.
        val isExpired = (BatchExpiry.daysUntil(batch.expiryDate, state.today) ?: 0L) < 0
        // Tapping the card stores the batch id. ProductExpiryContent then finds that id in
        // state.batches and opens the detail dialog.
        Card(
            onClick = { selectedBatchId.value = batch.id },
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        ) {
            Row(modifier = Modifier.padding(16.dp)) {
                // Shows the error icon and color for expired batches and the warning icon
                // otherwise, including batches whose days cannot be computed.
                Icon(
                    if (isExpired) Icons.Default.Error else Icons.Default.Warning,
                    contentDescription = null,
                    tint = if (isExpired) colors.error else colors.warning,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all the width left after the icon and the 12 dp
                // gap, so the stock button lines up at the card's right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(batch.productName, color = colors.textPrimary, fontWeight = FontWeight.Medium)
                    Text(
                        stringResource(R.string.expiry_dialog_expiry_date_fmt, batch.expiryDate?.let(::formatBatchDate) ?: "—"),
                        color = if (isExpired) colors.error else colors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Text(
                        stringResource(R.string.purchase_stock_fmt, batch.remainingQuantity.toString(), batch.unit),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Passes productId rather than the batch id, so the button opens the
                        // product; the screen encodes that id into the route.
                        TextButton(onClick = { onOpenStock(batch.productId) }) {
                            Text(stringResource(R.string.expiry_view_stock))
                        }
                    }
                }
            }
        }
    }
}
