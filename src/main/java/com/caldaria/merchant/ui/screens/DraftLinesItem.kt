/*
 * Draws the header row above the draft lines: a bold title that takes the free width, a count of
 * lines, a small gap and an add button. The row is built directly on the composer. A measure
 * policy and a layout node are set up first, then the modifier is applied and the children are
 * emitted. Every group and node that was opened is closed in reverse order at the end. The add
 * button's callback is kept by the composer and appends to the same shared draftLines list that
 * the count reads.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.LocalizedStringsKt

/** Line items header: title, line count and add button. */
internal class DraftLinesItem(
    private val colors: AppColors,
    private val draftLines: SnapshotStateList<ReceiptDraftLine>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
      // Skips recomposition when nothing relevant changed and the composer allows skipping.
      if ((changed and 0b1010001) == 0b10000 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(849885838, changed, -1, "com.caldaria.merchant.ui.screens.ReceiptOrderScreen.<anonymous>.<anonymous>.<anonymous> (ReceiptOrderScreen.kt:399)")
        }
        val verticalAlignment: Alignment.Vertical = Alignment.Companion.getCenterVertically()
        // The 0.0f is ignored, because mask 1 marks the fraction as defaulted, so the row spans
        // the full width.
        val rowModifier: Modifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
        composer.startReplaceableGroup(693286680)
        ComposerKt.sourceInformation(composer, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
        // Children start at the row's start edge and are centred vertically.
        val rowMeasurePolicy: MeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.getStart(), verticalAlignment, composer, 48)

        composer.startReplaceableGroup(-1323940314)
        ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val currentCompositeKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
        val nodeConstructor: Function0<ComposeUiNode> = ComposeUiNode.Companion.getConstructor()
        val materializer: Function3<SkippableUpdater<ComposeUiNode>, Composer, Int, Unit> = LayoutKt.modifierMaterializerOf(rowModifier)
        if (composer.getApplier() !is Applier<*>) {
          ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A new node is created only while inserting; on recomposition the existing node is
        // reused.
        if (composer.getInserting()) composer.createNode(nodeConstructor) else composer.useNode()
        val updaterComposer: Composer = Updater.constructor_impl(composer)
        Updater.set_impl_2(updaterComposer, rowMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
        Updater.set_impl_2(updaterComposer, currentCompositionLocalMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
        val setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
        // The key hash is pushed to the node only on insert, or when it differs from the
        // remembered one, which avoids repeated writes.
        if (updaterComposer.getInserting() || updaterComposer.rememberedValue() != currentCompositeKeyHash) {
          updaterComposer.updateRememberedValue(currentCompositeKeyHash)
          updaterComposer.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        // Applies the fillMaxWidth modifier to the node before the children are emitted.
        materializer.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0)
        composer.startReplaceableGroup(2058660585)
        ComposerKt.sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
        val rowScope: RowScope = RowScopeInstance.INSTANCE
        val titleText: String = LocalizedStringsKt.appString(R.string.auto_l10n_a0cd6f3d3c76)
        val titleFontSize: Long = TextUnitKt.getSp(18)
        val titleFontWeight: FontWeight = FontWeight.Companion.getBold()
        val titleColor: Long = colors.getTextPrimary_0d7_KjU()
        // Weight 1 gives the title all the width not taken by the count, spacer and button, which
        // pushes those to the end of the row.
        val titleModifier: Modifier = RowScope.`weight$default`(rowScope, Modifier.Companion, 1.0f, false, 2, null)
        TextKt.Text__4IGK_g(titleText, titleModifier, titleColor, titleFontSize, null, titleFontWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131024)
        // Reading draftLines.size here subscribes the header to the list, so adding a line updates
        // the count.
        val countText: String = LocalizedStringsKt.appString(R.string.auto_l10n_43f2c84f9a97, draftLines.size)
        val countFontSize: Long = TextUnitKt.getSp(13)
        TextKt.Text__4IGK_g(countText, null, colors.getTextSecondary_0d7_KjU(), countFontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131058)
        SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(8.0f)), composer, 6)
        composer.startReplaceableGroup(867925240)
        // The action is created once per slot and stored. It holds the list itself, so later taps
        // append to the current list.
        var addLineValue: Any? = composer.rememberedValue()
        if (addLineValue === Composer.Empty) {
          addLineValue = AddDraftLineAction(draftLines)
          composer.updateRememberedValue(addLineValue)
        }
        composer.endReplaceableGroup()
        val onAddLine = addLineValue as Function0<Unit>
        // The button's icon content comes from a shared singleton lambda.
        IconButtonKt.IconButton(onAddLine, null, false, null, null, `ComposableSingletons$ReceiptOrderScreenKt`.INSTANCE.`getLambda_2$app_release`(), composer, 196614, 30)
        ComposerKt.sourceInformationMarkerEnd(composer)

        composer.endReplaceableGroup()


        // Closes the row node and then the Layout and Row groups, mirroring the order in which
        // they were started; a missing or reordered end would misalign the composer's slot groups.
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      }
    }
}
