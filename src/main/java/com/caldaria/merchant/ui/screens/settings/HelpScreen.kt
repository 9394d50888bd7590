/*
 * Shows help questions grouped by topic, taken from a fixed list declared in code. Each topic
 * becomes one card in a lazy list, with its icon, its title and its questions. An answer stays
 * hidden until its question is tapped. The screen keeps a single piece of state: the text of the
 * question whose answer is open. So at most one answer shows across all cards, and tapping that
 * question again hides it.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/** One question of the help centre and its answer. */
internal data class FaqItem(val question: String, val answer: String)

/**
 * A read-only topic list, built once when first used. Titles serve as lazy list keys below, so
 * each title must be unique across categories. Question texts also mark the open answer, so two
 * equal questions would open and close together.
 */
internal val faqCategories = listOf(
    FaqCategory(
        "商品与库存", Icons.Outlined.Inventory2, items = listOf(
            FaqItem("如何添加商品？", "在库存页点右上角的添加按钮，填写名称、规格和价格后保存。"),
            FaqItem("库存数量不对怎么办？", "在设置的库存健康里检查，可安全修复的问题可以一键修复。"),
        )
    ),
    FaqCategory(
        "订单与收款", Icons.Outlined.Receipt, items = listOf(
            FaqItem("如何开单？", "在订单页新建订单，选择客户和商品后提交。"),
            FaqItem("误删的订单能找回吗？", "在设置的回收站里可以恢复删除的订单、商品和客户。"),
        )
    ),
    FaqCategory(
        "打印", Icons.Outlined.Print, items = listOf(
            FaqItem("如何连接蓝牙打印机？", "先在系统蓝牙里配对打印机，再到打印设置选择蓝牙小票打印机。"),
        )
    ),
    FaqCategory(
        "数据与同步", Icons.Outlined.Sync, items = listOf(
            FaqItem("换手机后数据还在吗？", "数据会同步到云端，登录同一账号即可拉取；也可以在数据管理里备份和恢复。"),
        )
    ),
)

/** The help centre: common questions by topic; tapping a question shows its answer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(navController: NavController) {
    /**
     * Holds the open question's text, or null when every answer is hidden. Plain remember keeps it
     * only while the screen stays in composition.
     */
    val expanded = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = helpTitle,
                navigationIcon = { IconButton(onClick = PopBackAction(navController), content = helpBackIcon) },
            )
        },
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed by title so a card keeps its identity if the list changes. A repeated key
            // would make the lazy list throw.
            items(faqCategories, key = { it.title }) { category ->
                SettingsCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // No content description, because the title beside it already names the
                        // topic.
                        Icon(category.icon, null)
                        Text(category.title, fontWeight = FontWeight.Bold)
                    }
                    category.items.forEach { item ->
                        Text(
                            item.question,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { expanded.value = if (expanded.value == item.question) null else item.question }
                                .padding(vertical = 6.dp),
                        )
                        // Visibility comes from comparing texts on each recomposition. The click
                        // above toggles between this question and null, so opening one answer
                        // closes any other.
                        AnimatedVisibility(expanded.value == item.question) {
                            Text(item.answer, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
