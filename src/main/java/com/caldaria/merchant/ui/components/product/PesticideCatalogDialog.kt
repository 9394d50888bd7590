/*
 * Compose dialogs for looking up pesticide catalog entries and handing one chosen entry to the
 * caller. PesticideCatalogDialog keeps the query, loading, error and result state locally and runs
 * PesticideCatalogService.searchCatalog on a remembered coroutine scope. Depending on that state,
 * it shows a centered spinner, CatalogEmptyState or a LazyColumn of CatalogResultCard rows.
 * Tapping a row first calls resolveDetail, then passes either the resolved item or the original
 * row to onSelected. PesticideCatalogCandidateDialog lists caller-supplied candidates with a score
 * badge and passes the tapped item through unchanged. Both dialogs share CatalogResultCard, which
 * draws its rows through CatalogStatusChip and CatalogMetaGrid.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.PesticideCatalogCandidate
import com.caldaria.merchant.data.api.PesticideCatalogItem
import com.caldaria.merchant.data.api.PesticideCatalogService
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

/**
 * Search dialog. Each search replaces the result list and counters only on success; a failure sets
 * only the error text, so results and counts from an earlier search stay on screen. Selecting a
 * row does not dismiss the dialog; closing after onSelected is left to the caller.
 */
@Composable
fun PesticideCatalogDialog(
    onDismiss: () -> Unit,
    onSelected: (PesticideCatalogItem) -> Unit
) {
    val c = AppTheme.colors
    // Current text of the search field. search() reads it when the request is launched.
    val query = remember { mutableStateOf("") }
    // True while a search request is in flight. search() checks it to refuse a second request, and
    // the UI uses it to disable the search button and show progress.
    val loading = remember { mutableStateOf(false) }
    // Message shown under the field; null means no error. search() clears it before a request, and
    // each keystroke clears it too.
    val error = remember { mutableStateOf<String?>(null) }
    // Stays false until the first search is accepted, so CatalogEmptyState can tell "not searched
    // yet" apart from "searched, nothing found".
    val hasSearched = remember { mutableStateOf(false) }
    // Total catalog size reported by the last successful search. A value of 0 selects the subtitle
    // that has no count.
    val catalogTotal = remember { mutableIntStateOf(0) }
    val detailEnriched = remember { mutableIntStateOf(0) }
    // Row key (id, or registration number when id is blank) of the row whose detail is being
    // resolved; null when no row is resolving. Each card compares its own key to this value to
    // decide whether to show a spinner.
    val resolvingId = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<PesticideCatalogItem>>(emptyList()) }
    // This scope belongs to the composition, so requests still running when the dialog leaves
    // composition are cancelled with it.
    val scope = rememberCoroutineScope()

    // The early return covers blank input, e.g. "   ", and any call made while a request is
    // running. This matters because both the trailing button and the keyboard Search action call
    // this function. The loading, hasSearched and error flags are set before launching so the UI
    // updates at once, and loading is reset only after the result is handled.
    fun search() {
        if (query.value.isBlank() || loading.value) return
        loading.value = true
        hasSearched.value = true
        error.value = null
        scope.launch {
            PesticideCatalogService.searchCatalog(query.value)
                .onSuccess {
                    results.value = it.items
                    catalogTotal.intValue = it.catalogTotal
                    detailEnriched.intValue = it.detailEnriched
                }
                .onFailure { error.value = it.message ?: appString(R.string.auto_l10n_0c2690a796ec) }
            // Runs after either the success or the failure branch, which re-enables the search
            // button and hides both progress indicators.
            loading.value = false
        }
    }

    // Turning off the platform default width lets the Surface below take 96% of the width and 92%
    // of the height instead of the narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(20.dp),
            color = c.pageBackground,
            shadowElevation = 2.dp
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        hejiPainter(R.drawable.heji_action_library),
                        contentDescription = null,
                        tint = c.primary,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The weight makes the title column take all remaining width, which pushes the
                    // close button to the far end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.auto_l10n_b9c4fe276716),
                            color = c.textPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Shows the count only after a successful search reports a positive total.
                        // With catalogTotal = 0, for example before any search, the plain subtitle
                        // is used.
                        val subtitle: String = if (catalogTotal.intValue > 0) {
                            stringResource(R.string.pesticide_catalog_subtitle_total, catalogTotal.intValue)
                        } else {
                            stringResource(R.string.pesticide_catalog_subtitle)
                        }
                        Text(
                            subtitle,
                            color = c.textTertiary,
                            fontSize = 11.sp
                        )
                    }
                    // Calls the same onDismiss as tapping outside the dialog.
                    TextButton(onClick = onDismiss) {
                        Icon(
                            hejiPainter(R.drawable.heji_utility_close),
                            contentDescription = null,
                            tint = c.textTertiary,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Editing the text clears any error so the red state goes away as soon as the user
                // changes the query. It does not clear the results.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it; error.value = null },
                    label = { Text(stringResource(R.string.pesticide_catalog_search_hint), fontSize = 14.sp) },
                    leadingIcon = { Icon(hejiPainter(R.drawable.heji_utility_search), null, Modifier.size(20.dp)) },
                    trailingIcon = {
                        IconButton(onClick = { search() }, enabled = !loading.value) {
                            // While a request runs, the button is disabled and shows a small
                            // spinner in place of the chevron.
                            if (loading.value) {
                                CircularProgressIndicator(
                                    Modifier.size(18.dp),
                                    color = c.primary,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(
                                    hejiPainter(R.drawable.heji_utility_chevron_right),
                                    contentDescription = null,
                                    tint = c.primary
                                )
                            }
                        }
                    },
                    singleLine = true,
                    isError = error.value != null,
                    supportingText = error.value?.let { { Text(it, fontSize = 11.sp) } },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    modifier = Modifier.fillMaxWidth()
                )

                // The 2dp Spacer has the same height as the progress bar, so toggling loading does
                // not shift the content below.
                if (loading.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        color = c.primary,
                        trackColor = c.divider
                    )
                } else {
                    Spacer(Modifier.height(2.dp))
                }

                Surface(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = c.primaryLight
                ) {
                    Text(
                        stringResource(R.string.pesticide_catalog_tip),
                        modifier = Modifier.padding(10.dp),
                        color = c.primary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }

                when {
                    // The large centered spinner appears only for a search with nothing to show
                    // yet. If a re-search starts while earlier results are listed, the old list
                    // stays visible and only the thin bar above signals progress.
                    loading.value && results.value.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = c.primary)
                        }
                    }
                    // Covers both the state before any search and a search that returned no items
                    // or failed with no earlier results. CatalogEmptyState uses weight, which
                    // works here because it is called in the enclosing Column's scope.
                    results.value.isEmpty() -> CatalogEmptyState(hasSearched.value)
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Header row showing how many results came back with enriched detail, as
                        // reported by the last successful search.
                        item {
                            Text(
                                stringResource(R.string.pesticide_catalog_enriched_count, detailEnriched.intValue),
                                color = c.textTertiary,
                                fontSize = 10.sp
                            )
                        }
                        // Keys must be unique within a LazyColumn, and Compose throws on
                        // duplicates. A blank id falls back to the registration number, so
                        // each row needs one of the two set and distinct from every other row.
                        items(results.value, key = { it.id.ifBlank { it.registrationNumber } }) { item ->
                            CatalogResultCard(
                                item = item,
                                resolving = resolvingId.value == item.id.ifBlank { item.registrationNumber },
                                onClick = {
                                    scope.launch {
                                        // Marks this row as busy before the network call, so its
                                        // card swaps the status chip for a spinner. resolvingId
                                        // holds a single key, so a later tap on another row
                                        // replaces it.
                                        resolvingId.value = item.id.ifBlank { item.registrationNumber }
                                        // Both outcomes clear resolvingId before calling
                                        // onSelected, so the spinner stops whichever branch runs.
                                        PesticideCatalogService.resolveDetail(item)
                                            .onSuccess { detail ->
                                                resolvingId.value = null
                                                onSelected(detail)
                                            }
                                            .onFailure {
                                                resolvingId.value = null
                                                // If detail resolution fails, the search-result item
                                                // is selected as it is, so a tap still produces a
                                                // selection, only without the extra detail.
                                                onSelected(item)
                                            }
                                    }
                                }
                            )
                        }
                        // Trailing spacer so the last card is not flush against the dialog's
                        // bottom edge.
                        item { Spacer(Modifier.height(12.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Stateless chooser over a list supplied by the caller. Tapping a card passes candidate.item
 * straight to onSelected with no detail lookup, so no row ever shows the resolving spinner.
 */
@Composable
fun PesticideCatalogCandidateDialog(
    candidates: List<PesticideCatalogCandidate>,
    onDismiss: () -> Unit,
    onSelected: (PesticideCatalogItem) -> Unit
) {
    val c = AppTheme.colors
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // heightIn caps the height at 680dp without forcing it, so a short candidate list wraps
        // its content instead of filling the screen.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(max = 680.dp),
            shape = RoundedCornerShape(20.dp),
            color = c.pageBackground,
            shadowElevation = 2.dp
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(hejiPainter(R.drawable.heji_action_library), contentDescription = null, tint = c.primary, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.pesticide_catalog_confirm_title), color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.pesticide_catalog_confirm_subtitle), color = c.textTertiary, fontSize = 11.sp)
                    }
                    TextButton(onClick = onDismiss) {
                        Icon(hejiPainter(R.drawable.heji_utility_close), contentDescription = null, tint = c.textTertiary, modifier = Modifier.size(18.dp))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Rows have no explicit key and are identified by position in the list.
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The badge text, formatted from candidate.score, replaces the expiry wording
                    // on the chip. The chip colour still follows the item's isExpired flag.
                    items(candidates) { candidate ->
                        CatalogResultCard(
                            item = candidate.item,
                            resolving = false,
                            badge = stringResource(
                                R.string.pesticide_catalog_verify_confidence,
                                candidate.score
                            ),
                            onClick = { onSelected(candidate.item) }
                        )
                    }
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}

/**
 * Card for one catalog item: a title row with a status chip or spinner, an optional wrapped row of
 * the registration number and short facts, and an optional two-column metadata grid. The whole
 * card is the click target.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CatalogResultCard(
    item: PesticideCatalogItem,
    resolving: Boolean,
    onClick: () -> Unit,
    badge: String? = null
) {
    val c = AppTheme.colors
    val isExpired = item.isExpired
    // Short facts in a fixed order: formulation, total content, toxicity, category. Null or blank
    // values are dropped, so an item with only a toxicity value shows a single fact.
    val facts = listOfNotNull(
        item.formulation?.takeIf { it.isNotBlank() },
        item.totalContent?.takeIf { it.isNotBlank() },
        item.toxicity?.takeIf { it.isNotBlank() },
        item.pesticideCategory?.takeIf { it.isNotBlank() }
    )
    // Label/value pairs in fixed display order, each skipped when blank or empty. List fields are
    // joined with "、", so crops ["A", "B"] become "A、B". Labels come from stringResource, which is
    // why this list is built during composition.
    val metadata = buildList {
        item.registrant.takeIf { it.isNotBlank() }?.let { add(stringResource(R.string.pesticide_catalog_field_holder) to it) }
        item.manufacturer?.takeIf { it.isNotBlank() }?.let { add(stringResource(R.string.history_manufacturer) to it) }
        item.productionLicenseNumber?.takeIf { it.isNotBlank() }
            ?.let { add(stringResource(R.string.history_production_license) to it) }
        item.activeIngredients.takeIf { it.isNotEmpty() }
            ?.let { add(stringResource(R.string.auto_l10n_676244fbcd59) to it.joinToString("、")) }
        item.crops.takeIf { it.isNotEmpty() }
            ?.let { add(stringResource(R.string.pesticide_catalog_field_crops) to it.joinToString("、")) }
        item.controlTargets.takeIf { it.isNotEmpty() }
            ?.let { add(stringResource(R.string.pesticide_catalog_field_targets) to it.joinToString("、")) }
        item.validUntil?.takeIf { it.isNotBlank() }
            ?.let { add(stringResource(R.string.pesticide_catalog_field_valid_until) to it) }
        item.applicationMethods.takeIf { it.isNotEmpty() }
            ?.let { add(stringResource(R.string.pesticide_catalog_field_methods) to it.joinToString("、")) }
        item.specification?.takeIf { it.isNotBlank() }
            ?.let { add(stringResource(R.string.auto_l10n_53af00e12c61) to it) }
    }

    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = c.cardBackground,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, c.cardBorder)
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Joins brand and product name with " · ", so brand "X" and name "Y" give "X · Y".
                // A blank brand leaves the name alone. If both are blank, the join is empty and
                // ifBlank falls back to productName.
                val title = listOfNotNull(
                    item.brand?.takeIf { it.isNotBlank() },
                    item.productName.takeIf { it.isNotBlank() }
                ).joinToString(" · ").ifBlank { item.productName }
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(8.dp))
                // While this card's detail is resolving, the spinner takes the chip's place in the
                // title row.
                if (resolving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = c.primary,
                        strokeWidth = 1.5.dp
                    )
                } else {
                    // A caller-supplied badge overrides the expired/valid wording, but the second
                    // argument still passes isExpired, so the chip colour always reflects expiry.
                    val accuracy = badge ?: if (isExpired)
                        stringResource(R.string.auto_l10n_dcc8e117ce3c) else stringResource(R.string.auto_l10n_6188a8f795f1)
                    CatalogStatusChip(accuracy, isExpired)
                }
            }
            // The FlowRow and its top padding are left out entirely when there is neither a
            // registration number nor any fact.
            if (item.registrationNumber.isNotBlank() || facts.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Shown in monospace and bold as the first entry in the wrapped row, ahead of
                    // the facts.
                    if (item.registrationNumber.isNotBlank()) {
                        Text(
                            item.registrationNumber,
                            color = c.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1
                        )
                    }
                    // Each fact is a separate one-line Text, so FlowRow wraps whole facts onto new
                    // lines instead of breaking them mid-value.
                    facts.forEach { fact ->
                        Text(
                            fact,
                            color = c.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // The spacer is added only together with the grid, so a card without metadata does not
            // get extra bottom space.
            if (metadata.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                CatalogMetaGrid(metadata)
            }
        }
    }
}

/**
 * Small rounded label. emphasis selects the error palette for both background and text; otherwise
 * the success palette is used.
 */
@Composable
private fun CatalogStatusChip(text: String, emphasis: Boolean) {
    val c = AppTheme.colors
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (emphasis) c.errorBg else c.successBg
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = if (emphasis) c.error else c.success,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Lays the pairs out two per row with chunked(2). Five fields give three rows, the last holding
 * one field. Each field shows a one-line label above a value of at most two lines.
 */
@Composable
private fun CatalogMetaGrid(fields: List<Pair<String, String>>) {
    val c = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        fields.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every field gets weight 1f, so the two fields in a row split the width evenly
                // regardless of text length.
                row.forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(label, color = c.textTertiary, fontSize = 10.sp, maxLines = 1)
                        Text(
                            value,
                            color = c.textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 16.sp
                        )
                    }
                }
                // Keeps a lone field at half width
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Fills the remaining height of the caller's Column through weight(1f), which is why it is
 * declared on ColumnScope. hasSearched switches the icon and both lines of text between the
 * "search first" and "nothing found" variants.
 */
@Composable
internal fun ColumnScope.CatalogEmptyState(hasSearched: Boolean) {
    val c = AppTheme.colors
    Box(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Color.Unspecified leaves the drawable's own colours untinted, unlike the other icons
            // in this file, which are tinted with theme colours.
            Icon(
                hejiPainter(
                    if (hasSearched) R.drawable.heji_utility_warning
                    else R.drawable.heji_utility_search
                ),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(40.dp)
            )
            Spacer(Modifier.height(10.dp))
            Text(
                if (hasSearched) stringResource(R.string.auto_l10n_a2bfb774833a)
                else stringResource(R.string.auto_l10n_3622f55363ad),
                color = c.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (hasSearched) stringResource(R.string.auto_l10n_335b3e55927e)
                else stringResource(R.string.auto_l10n_04dcfb99f90c),
                color = c.textTertiary,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}
