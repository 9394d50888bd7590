/*
 * Draws the two tabs that switch the member change form between editing a role and editing
 * personal info. Both tabs read and write the same selectedTab state that the submit action
 * checks.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MemberChangeTabs(
    private val selectedTab: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Index 0 is the role tab. The submit action maps this same index to a role change, so the
        // two numbers must stay in step.
        Tab(selected = readSelectedTab(selectedTab) == 0, onClick = { writeSelectedTab(selectedTab, 0) }, text = {
                    Text("修改角色", modifier = Modifier.padding(12.dp))
                })
                Tab(selected = readSelectedTab(selectedTab) == 1, onClick = { writeSelectedTab(selectedTab, 1) }, text = {
                    Text("修改个人信息", modifier = Modifier.padding(12.dp))
                })
    }

}
