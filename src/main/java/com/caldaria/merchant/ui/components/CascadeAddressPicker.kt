/*
 * Shows a full-screen-width dialog in which the user drills down through four region levels, from
 * province to city to county to township. Each level's list comes from RegionDataLoader, keyed by
 * the codes chosen at the levels above. Selection and level are state inside CascadeAddressPicker.
 * On first run one effect resolves codes for a name-only starting selection and then sets
 * isInitialized. Three keyed effects then reload the lower lists whenever an upper code changes.
 * The header breadcrumbs and the RegionList pages both read that state and write back through
 * callbacks, and a chosen township is handed to onConfirm.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.RegionDataLoader
import com.caldaria.merchant.data.model.RegionNode
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * Internal rather than private, so other files in this module can use the same accent colour.
 */
internal val TealPrimary = Color(0xFF009688)

/**
 * Picks a province/city/county/township selection. onConfirm gets the selection when a township
 * row is tapped or the footer button is pressed. onDismiss is called on back press, on a tap
 * outside the dialog and on the close icon. The picker itself never hides, so the caller must
 * clear visible or stop composing it.
 */
@Composable
fun CascadeAddressPicker(
    visible: Boolean = true,
    initialSelection: AddressSelection = AddressSelection(),
    onDismiss: () -> Unit,
    onConfirm: (AddressSelection) -> Unit,
    currentAddress: String = "",
    modifier: Modifier = Modifier
) {
    // Returning before any remember means the state below is forgotten while the picker is hidden.
    // Showing it again starts over from startSelection and reloads the data.
    if (!visible) return
    val context = LocalContext.current
    val colors = AppTheme.colors
    // A caller that only has the address text gets its levels matched from the region data.
    val startSelection = remember(initialSelection, currentAddress) {
        // Parsing only happens when no province name was passed. A selection that has names is
        // used as given, even if its codes are blank.
        if (initialSelection.provinceName.isBlank() && currentAddress.isNotBlank()) {
            addressToSelection(context, currentAddress)
        } else {
            initialSelection
        }
    }

    // Not keyed, so a new startSelection passed while the picker stays visible is ignored. The
    // same holds for currentLevel, which only reads the first initialLevel.
    var selection by remember { mutableStateOf(startSelection) }
    // Holds back the three cascading effects until the one-time setup effect has filled in codes
    // and lists. Without it they would race that effect's loads.
    var isInitialized by remember { mutableStateOf(false) }

    // Determine initial level based on selection (0: Province, 1: City, 2: County, 3: Township)
    val initialLevel = remember(startSelection) {
        // A county name alone already opens the township page. For example, province and city
        // names with a blank county give 2, the county page. Names only, so codes may still be
        // missing here, and the setup effect corrects the level later.
        if (startSelection.townshipName.isNotBlank() || startSelection.countyName.isNotBlank()) 3
        else if (startSelection.cityName.isNotBlank()) 2
        else if (startSelection.provinceName.isNotBlank()) 1
        else 0
    }
    var currentLevel by remember { mutableStateOf(initialLevel) } // 0: Province, 1: City, 2: County, 3: Township

    // Loaded data collections
    var provinces by remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    var cities by remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    var counties by remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    var townships by remember { mutableStateOf<List<RegionNode>>(emptyList()) }

    // Tells the township page whether an empty list means loading (spinner) or no data (message).
    // Only the township level uses it.
    var townshipsLoaded by remember { mutableStateOf(false) }

    // Initial setup
    LaunchedEffect(Unit) {
        // Load provinces
        provinces = RegionDataLoader.getProvinces(context)

        // If we have startSelection strings but no codes, try finding codes for them
        val initial = startSelection
        // Runs only when names arrive without codes. A selection that already has codes skips this
        // block, and its lists are loaded by the keyed effects once isInitialized turns true.
        if (initial.provinceName.isNotBlank() && initial.provinceCode.isBlank()) {
            val provCode = RegionDataLoader.findProvinceCodeByName(context, initial.provinceName)
            if (provCode != null) {
                selection = selection.copy(provinceCode = provCode)
                // Load cities
                cities = RegionDataLoader.getCities(context, provCode)
                if (initial.cityName.isNotBlank()) {
                    // Each lower name is matched exactly against the list just loaded for the code
                    // above it. The first level that fails to match stops the chain, and the lower
                    // codes stay blank.
                    val cityCode = cities.find { it.name == initial.cityName }?.code
                    if (cityCode != null) {
                        selection = selection.copy(cityCode = cityCode)
                        // Load counties
                        counties = RegionDataLoader.getCounties(context, provCode, cityCode)
                        if (initial.countyName.isNotBlank()) {
                            val countyCode = counties.find { it.name == initial.countyName }?.code
                            if (countyCode != null) {
                                selection = selection.copy(countyCode = countyCode)
                                // Load Township
                                townshipsLoaded = false
                                townships = RegionDataLoader.getTownships(context, provCode, cityCode, countyCode)
                                townshipsLoaded = true
                                if (initial.townshipName.isNotBlank()) {
                                    val townCode = townships.find { it.name == initial.townshipName }?.code
                                    if (townCode != null) {
                                        selection = selection.copy(townshipCode = townCode)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If name resolution stopped above the county, stay off the township page and open the
        // deepest level that has a code. For example, a found city code but an unmatched county
        // name gives level 2. With nothing matched, it goes to 0.
        if (currentLevel == 3 && selection.countyCode.isBlank()) {
            currentLevel = when {
                selection.cityCode.isNotBlank() -> 2
                selection.provinceCode.isNotBlank() -> 1
                else -> 0
            }
        }
        // Flipping this key restarts the three effects below. With codes already in selection they
        // reload the city, county and township lists, which also covers selections that came in
        // with codes.
        isInitialized = true
    }

    // Update lists when codes are selected (Standard cascading logic)
    LaunchedEffect(selection.provinceCode, isInitialized) {
        if (isInitialized && selection.provinceCode.isNotBlank()) {
            cities = RegionDataLoader.getCities(context, selection.provinceCode)
        }
    }
    // The province code is part of the key because city codes are looked up under a province. A
    // province change blanks cityCode, and this effect then does nothing until a city is picked.
    LaunchedEffect(selection.provinceCode, selection.cityCode, isInitialized) {
        if (isInitialized && selection.cityCode.isNotBlank()) {
            counties = RegionDataLoader.getCounties(context, selection.provinceCode, selection.cityCode)
        }
    }
    // Same pattern for townships. townshipsLoaded brackets the load so RegionList can tell loading
    // from empty.
    LaunchedEffect(selection.provinceCode, selection.cityCode, selection.countyCode, isInitialized) {
        if (isInitialized && selection.countyCode.isNotBlank()) {
            townshipsLoaded = false
            townships = RegionDataLoader.getTownships(context, selection.provinceCode, selection.cityCode, selection.countyCode)
            townshipsLoaded = true
        }
    }

    // Turning off usePlatformDefaultWidth lets the Surface's 95% width fraction apply instead of
    // the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // Sized to 95% of the width and 80% of the height, so the weighted list area in the Column
        // gets whatever the header and footer leave.
        Surface(
            modifier = modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.8f),
            shape = RoundedCornerShape(28.dp),
            color = colors.cardBackground,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // 1. Header breadcrumbs
                AddressPickerHeader(
                    selection = selection,
                    currentLevel = currentLevel,
                    onBack = { if (currentLevel > 0) currentLevel -= 1 },
                    onClose = onDismiss,
                    onLevelClick = { level -> currentLevel = level }
                )

                Divider(color = colors.cardBorder.copy(alpha = 0.5f))

                // 2. List of options
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // Only the page for currentLevel is composed. Each RegionList gets its own
                    // remembered scroll state, so switching pages starts that page's state again.
                    when (currentLevel) {
                        // Picking a province blanks every lower code and name, so the keyed
                        // effects never use a stale city or county under the new province. It then
                        // moves on to the city page.
                        0 -> RegionList(
                            items = provinces,
                            selectedCode = selection.provinceCode,
                            emptyMessage = appString(R.string.no_data),
                            onSelect = { region ->
                                selection = selection.copy(
                                    provinceCode = region.code,
                                    provinceName = region.name,
                                    cityCode = "",
                                    cityName = "",
                                    countyCode = "",
                                    countyName = "",
                                    townshipCode = "",
                                    townshipName = ""
                                )
                                currentLevel = 1
                            }
                        )
                        // Keeps the province and clears the county and township fields, so the
                        // county list is reloaded for the new city.
                        1 -> RegionList(
                            items = cities,
                            selectedCode = selection.cityCode,
                            emptyMessage = appString(R.string.no_data),
                            onSelect = { region ->
                                selection = selection.copy(
                                    cityCode = region.code,
                                    cityName = region.name,
                                    countyCode = "",
                                    countyName = "",
                                    townshipCode = "",
                                    townshipName = ""
                                )
                                currentLevel = 2
                            }
                        )
                        // Picking a county clears only the township fields. The township effect
                        // then sets townshipsLoaded to false while it reloads.
                        2 -> RegionList(
                            items = counties,
                            selectedCode = selection.countyCode,
                            emptyMessage = appString(R.string.no_data),
                            onSelect = { region ->
                                selection = selection.copy(
                                    countyCode = region.code,
                                    countyName = region.name,
                                    townshipCode = "",
                                    townshipName = ""
                                )
                                currentLevel = 3
                            }
                        )
                        // A township tap both stores the choice and confirms right away.
                        // newSelection goes to onConfirm because the selection state will not show
                        // the new value until recomposition.
                        3 -> RegionList(
                            items = townships,
                            selectedCode = selection.townshipCode,
                            isLoaded = townshipsLoaded,
                            emptyMessage = appString(R.string.no_data),
                            onSelect = { region ->
                                val newSelection = selection.copy(
                                    townshipCode = region.code,
                                    townshipName = region.name
                                )
                                selection = newSelection
                                onConfirm(newSelection)
                            }
                        )
                    }
                }

                // 3. Selection Footer button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    // Enabled only once a township name is set. That includes a starting selection
                    // or parsed address that already named a township.
                    Button(
                        onClick = {
                            onConfirm(selection)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = TealPrimary
                        ),
                        enabled = selection.townshipName.isNotBlank()
                    ) {
                        Text(
                            text = appString(R.string.cap_confirm),
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Matches the address text level by level against the region names it starts with.
 */
private fun addressToSelection(context: android.content.Context, address: String): AddressSelection {
    // Each step trims the matched name off the front, so the next level is matched against the
    // rest of the text. Whitespace is trimmed only at the two ends, so a space between parts stops
    // the match at that level.
    var rest = address.trim()
    var selection = AddressSelection()
    // find returns the first region in list order whose name starts the text. When two names share
    // a prefix, whichever comes first in the list wins. A non-matching province returns an empty
    // selection, and a failed lower level returns the levels found so far.
    val province = RegionDataLoader.getProvinces(context).find { rest.startsWith(it.name) } ?: return selection
    selection = selection.copy(provinceCode = province.code, provinceName = province.name)
    rest = rest.removePrefix(province.name)
    val city = RegionDataLoader.getCities(context, province.code).find { rest.startsWith(it.name) }
        ?: return selection
    selection = selection.copy(cityCode = city.code, cityName = city.name)
    rest = rest.removePrefix(city.name)
    val county = RegionDataLoader.getCounties(context, province.code, city.code).find { rest.startsWith(it.name) }
        ?: return selection
    selection = selection.copy(countyCode = county.code, countyName = county.name)
    rest = rest.removePrefix(county.name)
    val township = RegionDataLoader.getTownships(context, province.code, city.code, county.code)
        .find { rest.startsWith(it.name) } ?: return selection
    return selection.copy(townshipCode = township.code, townshipName = township.name)
}

/**
 * Title row plus breadcrumbs. Back and crumb taps only change the level through onBack and
 * onLevelClick, and never change the selection.
 */
@Composable
private fun AddressPickerHeader(
    selection: AddressSelection,
    currentLevel: Int,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onLevelClick: (Int) -> Unit
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        // Title Bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No back arrow on the province page. onBack also guards against going below 0.
            if (currentLevel > 0) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = appString(R.string.back),
                        tint = colors.textPrimary
                    )
                }
            } else {
                // Takes the place of the missing back button so that SpaceBetween keeps the title
                // centred at level 0.
                Spacer(modifier = Modifier.width(48.dp))
            }

            Text(
                text = stringResource(R.string.cap_title),
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = appString(R.string.close),
                    tint = colors.textSecondary
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Breadcrumb display
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Province
            BreadcrumbItem(
                text = selection.provinceName.ifBlank { appString(R.string.auto_l10n_e6fd46d312f7) },
                isActive = currentLevel == 0,
                isSelected = selection.provinceName.isNotBlank(),
                onClick = { onLevelClick(0) }
            )

            // A crumb appears only once the level above it has a name, and an unnamed crumb shows
            // a prompt string instead. Tapping a crumb jumps straight to that level.
            if (selection.provinceName.isNotBlank()) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.textTertiary
                )

                // City
                BreadcrumbItem(
                    text = selection.cityName.ifBlank { appString(R.string.auto_l10n_aa9d76669f48) },
                    isActive = currentLevel == 1,
                    isSelected = selection.cityName.isNotBlank(),
                    onClick = { onLevelClick(1) }
                )
            }

            // Shown once a city name exists. Because this checks the name rather than the page, a
            // parsed selection can show all four crumbs while a higher page is open.
            if (selection.cityName.isNotBlank()) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.textTertiary
                )

                // County
                BreadcrumbItem(
                    text = selection.countyName.ifBlank { appString(R.string.auto_l10n_166664c9bfa5) },
                    isActive = currentLevel == 2,
                    isSelected = selection.countyName.isNotBlank(),
                    onClick = { onLevelClick(2) }
                )
            }

            // The township crumb needs a county name, the same condition that makes initialLevel
            // open the township page.
            if (selection.countyName.isNotBlank()) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.textTertiary
                )

                // Township
                BreadcrumbItem(
                    text = selection.townshipName.ifBlank { appString(R.string.auto_l10n_44c54a77ae76) },
                    isActive = currentLevel == 3,
                    isSelected = selection.townshipName.isNotBlank(),
                    onClick = { onLevelClick(3) }
                )
            }
        }
    }
}

/**
 * isActive is checked before isSelected, so the current level's crumb is always drawn highlighted,
 * whether or not it has a name.
 */
@Composable
private fun BreadcrumbItem(
    text: String,
    isActive: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        color = when {
            // Background goes active tint, then surface colour for a named level, then transparent
            // for a level shown only by its prompt.
            isActive -> TealPrimary.copy(alpha = 0.15f)
            isSelected -> colors.surfaceBackground
            else -> Color.Transparent
        }
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = when {
                isActive -> TealPrimary
                isSelected -> colors.textPrimary
                else -> colors.textTertiary
            },
            fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One scrollable page of regions. A row tap hands that node to onSelect. isLoaded defaults to
 * true, so an empty list shows emptyMessage unless the caller says loading is still running. Every
 * call in CascadeAddressPicker passes R.string.no_data as the message.
 */
@Composable
private fun RegionList(
    items: List<RegionNode>,
    selectedCode: String,
    isLoaded: Boolean = true,
    emptyMessage: String = "暂无数据",
    onSelect: (RegionNode) -> Unit
) {
    val colors = AppTheme.colors
    val listState = rememberLazyListState()

    // Scroll to the selected item when data or selection changes
    LaunchedEffect(items, selectedCode) {
        // Re-run when the list arrives or the selected code changes, so a preselected region
        // scrolls into view after its list loads. An unknown code (index -1) leaves the scroll
        // position as it is.
        if (selectedCode.isNotBlank()) {
            val index = items.indexOfFirst { it.code == selectedCode }
            if (index >= 0) {
                listState.animateScrollToItem(index)
            }
        }
    }

    // Only township pages pass isLoaded. For the other levels, an empty list shows the message
    // even while its load is still running.
    if (items.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            if (!isLoaded) {
                CircularProgressIndicator(color = TealPrimary)
            } else {
                Text(
                    text = emptyMessage,
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Codes serve as lazy-list keys, so codes must be unique within one list. Compose
            // throws on duplicate keys.
            items(
                items,
                key = { it.code }
            ) { item ->
                val isSelected = item.code == selectedCode
                // Clipping before background rounds the selected row's tint. The Box's click
                // ripple is clipped to the same corners.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (isSelected) TealPrimary.copy(alpha = 0.1f) else Color.Transparent
                        )
                ) {
                    // The whole padded row area is clickable, not just the text.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(item) }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = item.name,
                                color = if (isSelected) TealPrimary else colors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                modifier = Modifier.weight(1f)
                            )

                            // The check icon marks the row whose code equals selectedCode.
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = appString(R.string.auto_l10n_05e96a93013f),
                                    tint = TealPrimary,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
