/*
 * Renders the body of a four-level cascading region picker: a header, the region list for the
 * level now shown, and a cancel/confirm row. The caller owns both the selection and the current
 * level, and this composable only reports changes through onSelectionChange and switchLevel. Each
 * pick copies the selection, clears every lower level and opens the next level. A township pick
 * has no next level, so it updates and confirms the selection at once. The confirm button stays
 * disabled until selection.isComplete is true.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.RegionNode
import com.caldaria.merchant.ui.theme.AppColors

/**
 * 级联地址选择器主体内容
 */
@Composable
internal fun CascadeAddressPickerContent(
    colors: AppColors,
    selection: AddressSelection,
    currentLevel: Int,
    provinces: List<RegionNode>,
    cities: List<RegionNode>,
    counties: List<RegionNode>,
    townships: List<RegionNode>,
    townshipsLoaded: Boolean,
    onSelectionChange: (AddressSelection) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (AddressSelection) -> Unit,
    switchLevel: (Int) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Reset only jumps back to level 0 and leaves the selection as it is. Lower levels are
        // cleared only when a new province is picked.
        AddressPickerHeader(
            selection = selection,
            currentLevel = currentLevel,
            onReset = {
                switchLevel(0)
            },
            onClose = onDismiss,
            onLevelSelect = switchLevel
        )

        HorizontalDivider(color = colors.divider)

        // weight(1f) gives the list the space left between the two dividers, which keeps the
        // button row at the bottom.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // 层级：0 省份，1 城市，2 区县，3 乡镇
            when (currentLevel) {
                // Nulling city, county and township stops an earlier choice from another province
                // from surviving. For example, switching province leaves only provinceCode and
                // provinceName set, and then level 1 opens.
                0 -> RegionList(
                    items = provinces,
                    selectedCode = selection.provinceCode,
                    onSelect = { province ->
                        onSelectionChange(
                            selection.copy(
                                provinceCode = province.code,
                                provinceName = province.name,
                                cityCode = null,
                                cityName = null,
                                countyCode = null,
                                countyName = null,
                                townshipCode = null,
                                townshipName = null
                            )
                        )
                        switchLevel(1)
                    }
                )

                // Keeps the province, replaces the city and clears county and township before
                // opening level 2.
                1 -> RegionList(
                    items = cities,
                    selectedCode = selection.cityCode,
                    onSelect = { city ->
                        onSelectionChange(
                            selection.copy(
                                cityCode = city.code,
                                cityName = city.name,
                                countyCode = null,
                                countyName = null,
                                townshipCode = null,
                                townshipName = null
                            )
                        )
                        switchLevel(2)
                    }
                )

                // Keeps province and city, sets the county and clears only the township before
                // opening level 3.
                2 -> RegionList(
                    items = counties,
                    selectedCode = selection.countyCode,
                    onSelect = { county ->
                        onSelectionChange(
                            selection.copy(
                                countyCode = county.code,
                                countyName = county.name,
                                townshipCode = null,
                                townshipName = null
                            )
                        )
                        switchLevel(3)
                    }
                )

                // showEmptyFallback follows townshipsLoaded, so the "no township data" text
                // depends on loading having finished. On a pick, nextSelection is passed to
                // onConfirm directly, because the selection parameter still holds the pre-pick
                // value during this composition.
                3 -> RegionList(
                    items = townships,
                    selectedCode = selection.townshipCode,
                    showEmptyFallback = townshipsLoaded,
                    emptyFallbackText = "该区县暂无乡镇数据，可直接确认",
                    onSelect = { township ->
                        val nextSelection = selection.copy(
                            townshipCode = township.code,
                            townshipName = township.name
                        )
                        onSelectionChange(nextSelection)
                        onConfirm(nextSelection)
                    }
                )

                else -> {}
            }
        }

        HorizontalDivider(color = colors.divider)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel calls the same onDismiss as the header close action.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary)
            ) {
                Text("取消")
            }

            // Confirms the selection exactly as it stands, without adding anything. Whether a
            // selection that stops at county level can be confirmed depends entirely on
            // isComplete.
            Button(
                onClick = { onConfirm(selection) },
                enabled = selection.isComplete,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
            ) {
                Text("确认")
            }
        }
    }
}
