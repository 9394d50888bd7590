/*
 * Renders the body of a catalog search dialog as one composable: a header with catalog statistics
 * and a dismiss button, a search field with a submit button, and a status area that switches among
 * a progress bar, an error message, an empty state and a lazy result list. All search state lives
 * in MutableState holders owned by the caller. This function reads them for display and hands them
 * to pesticideCatalogSearch and CatalogResults, which can write them. A search starts from either
 * the keyboard Search action or the button, each launched in the caller's CoroutineScope.
 * Recomposition after those holders change moves the screen between its states.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.PesticideCatalogItem
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes state holders rather than plain values so that the search and result helpers can update
 * loading, error, results and counters in place, and the caller keeps that state across
 * recompositions of this dialog.
 */
@Composable
private fun PesticideCatalogDialogContent(
    colors: AppColors,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    error: MutableState<String?>,
    results: MutableState<List<com.caldaria.merchant.data.api.PesticideCatalogItem>>,
    resolvingId: MutableState<String>,
    scope: CoroutineScope,
    onSelected: (com.caldaria.merchant.data.api.PesticideCatalogItem) -> Unit,
    catalogTotal: MutableIntState,
    detailEnriched: MutableIntState,
) {
    // Fills the whole dialog, so the result list below gets whatever height is left under the
    // header and the search row.
    Column(modifier = Modifier.fillMaxSize()) {
        // 标题条：图标、标题、目录统计与关闭按钮
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .background(colors.cardBackground)
                    .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_pesticide_insecticide),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified,
            )
            Spacer(Modifier.width(10.dp))
            // A weight of 1f lets the title column take all width left over after the icon and the
            // dismiss button, which keeps the button pinned to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.auto_l10n_c552360441fe),
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The subtitle shows coverage counts only once catalogTotal is positive; at zero
                // it falls back to a fixed string. maxLines and ellipsis keep long localized
                // counts from wrapping the header.
                Text(
                    text =
                        if (catalogTotal.intValue > 0) {
                            // "%,d" inserts grouping separators for the default locale, so a
                            // catalogTotal of 12345 and a detailEnriched of 987 are passed to the
                            // string resource as "12,345" and "987".
                            stringResource(
                                R.string.pesticide_catalog_coverage_summary,
                                "%,d".format(catalogTotal.intValue),
                                "%,d".format(detailEnriched.intValue),
                            )
                        } else {
                            stringResource(R.string.auto_l10n_81ac17ee0e9a)
                        },
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Dismissal is delegated straight to the caller; this composable does not reset any
            // search state itself.
            TextButton(onClick = onDismiss) { CatalogDismissLabel(colors) }
        }
        HorizontalDivider(color = colors.divider)
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each keystroke writes query.value, and the resulting recomposition re-evaluates
                // the button's enabled flag below.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    textStyle =
                        TextStyle(
                            color = colors.textPrimary,
                            fontSize = 14.sp,
                        ),
                    placeholder = { CatalogSearchPlaceholder(colors) },
                    leadingIcon = catalogSearchLeadingIcon,
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.cardBorder,
                            focusedContainerColor = colors.cardBackground,
                            unfocusedContainerColor = colors.cardBackground,
                        ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(
                            onSearch = {
                                scope.launch {
                                    // The keyboard Search action calls the same search routine as
                                    // the button, with the same scope and state holders.
                                    pesticideCatalogSearch(
                                        scope,
                                        query,
                                        loading,
                                        hasSearched,
                                        error,
                                        results,
                                        catalogTotal,
                                        detailEnriched,
                                    )
                                }
                            },
                        ),
                )
                // Enabled only for a non-blank query with no search in flight. For example, a
                // query of "   " is blank and disables the button, and while loading.value is true
                // a second tap cannot launch an overlapping search from here.
                Button(
                    onClick = {
                        scope.launch {
                            pesticideCatalogSearch(
                                scope,
                                query,
                                loading,
                                hasSearched,
                                error,
                                results,
                                catalogTotal,
                                detailEnriched,
                            )
                        }
                    },
                    enabled = query.value.isNotBlank() && !loading.value,
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = colors.buttonPrimaryBg,
                            contentColor = colors.buttonPrimaryText,
                        ),
                ) { catalogSubmitLabel() }
            }

            // The progress bar sits under the search row and shows only while loading.value is
            // true. It is drawn alongside any results already present, not instead of them.
            if (loading.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = colors.primary,
                    trackColor = colors.primaryLight.copy(alpha = 0.25f),
                )
            }
            // A non-null error is shown in addition to the list below. The empty state is skipped
            // whenever an error is set.
            error.value?.let { msg ->
                Text(
                    text = msg,
                    color = colors.error,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // The empty state needs loading off, no error and no results. hasSearched lets it tell
            // "never searched" apart from "searched, nothing found". When loading is on or an
            // error is set and results are empty, neither branch runs, so only the progress bar or
            // the error text appears.
            if (!loading.value && error.value == null && results.value.isEmpty()) {
                CatalogEmptyState(hasSearched.value)
            } else if (results.value.isNotEmpty()) {
                // The result count is passed to the string resource as a string, built from
                // results.value.size, so three results supply "3".
                Text(
                    text =
                        stringResource(
                            R.string.auto_l10n_28304e7af9f9,
                            results.value.size.toString(),
                        ),
                    modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                )
                // Spacing of 8dp separates result rows, and bottom padding of 12dp keeps the last
                // row clear of the dialog edge.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 12.dp),
                ) {
                    // CatalogResults receives the state holders as well as the items. This lets it
                    // track which entry is being resolved, report failures through error, and hand
                    // a chosen item to onSelected.
                    CatalogResults(
                        results = results,
                        resolvingId = resolvingId,
                        scope = scope,
                        onSelected = onSelected,
                        error = error,
                    )
                }
            }
        }
    }
}
