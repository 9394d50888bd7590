package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.RegionNode
import com.caldaria.merchant.ui.theme.LocalColors

/**
 * 级联地址选择器
 * 加载并展示省市区乡镇数据，处理级联切换与确认回调
 */
@Composable
fun CascadeAddressPicker(
    currentAddress: String = "",
    onDismiss: () -> Unit,
    onConfirm: (AddressSelection) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalColors.current
    // Everything below is keyed on currentAddress, so a new address discards the in-progress
    // selection and level.
    val parsedAddress = remember(currentAddress) { AddressTextUtils.parse(currentAddress) }
    val selection = remember(parsedAddress) { mutableStateOf(parsedAddress) }
    val currentLevel = remember(parsedAddress) {
        mutableStateOf(parsedAddress.toInitialLevel())
    }
    // The region lists are not keyed, so they keep their contents across address changes.
    val provinces = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val cities = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val counties = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val townships = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val townshipsLoaded = remember { mutableStateOf(false) }
    val townshipLoadGeneration = remember { mutableIntStateOf(0) }
    val currentSelection = selection.value

    // This restarts only when the province, city or county code changes; picking a township alone
    // does not reload.
    LaunchedEffect(currentSelection.provinceCode, currentSelection.cityCode, currentSelection.countyCode) {
        // Bumping the generation makes any township result still in flight stale.
        townshipLoadGeneration.intValue += 1
        provinces.value = loadProvinceNodes()

        // The load stops at the first unset level; lists below it keep whatever they last held.
        if (currentSelection.provinceCode == null) return@LaunchedEffect

        cities.value = loadChildRegionNodes(currentSelection.provinceCode, RegionLevelCity)
        if (currentSelection.cityCode == null) return@LaunchedEffect

        counties.value = loadChildRegionNodes(currentSelection.cityCode, RegionLevelCounty)
        if (currentSelection.countyCode != null) {
            // Only the newest request may write townships. For example, if this request takes
            // generation 5 and a restart bumps it to 6 before loading ends, the result is dropped.
            townshipLoadGeneration.intValue += 1
            val requestGeneration = townshipLoadGeneration.intValue
            townshipsLoaded.value = false
            val loadedTownships = loadChildRegionNodes(currentSelection.countyCode, RegionLevelTownship)
            if (requestGeneration == townshipLoadGeneration.intValue) {
                townships.value = loadedTownships
                townshipsLoaded.value = true
            }
        }
    }

    // The height is capped at 680.dp, so long lists scroll inside the picker.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 680.dp),
        color = colors.surface,
        shape = RoundedCornerShape(28.dp),
        tonalElevation = 4.dp,
        shadowElevation = 16.dp
    ) {
        CascadeAddressPickerContent(
            colors = colors,
            selection = selection.value,
            currentLevel = currentLevel.value,
            provinces = provinces.value,
            cities = cities.value,
            counties = counties.value,
            townships = townships.value,
            townshipsLoaded = townshipsLoaded.value,
            onSelectionChange = { updatedSelection -> selection.value = updatedSelection },
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            switchLevel = { level -> currentLevel.value = level }
        )
    }
}
