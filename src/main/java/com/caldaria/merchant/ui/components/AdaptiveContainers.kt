/*
 * Compose layout wrappers that size and arrange screen content using LayoutUtils queries (width
 * fraction, size class, orientation, pane ratio, grid columns) and, for two panes, the fold state
 * from rememberFoldableLayoutInfo. Each composable reads these values on composition and turns
 * them into padding, a width fraction or pane weights, and holds no state of its own.
 * TwoPaneContainer picks its layout in order: a hinge-aligned row for a separating vertical fold
 * in book mode, a weighted row in landscape, a weighted column otherwise, or a single pane when
 * two panes are not used. AdaptiveGridContainer builds on AdaptiveContentContainer and passes it
 * the column count.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.ui.util.ScreenOrientation
import com.caldaria.merchant.ui.utils.FoldableLayoutInfo
import com.caldaria.merchant.ui.utils.rememberFoldableLayoutInfo

/**
 * Container that adapts to screen size and orientation
 */
@Composable
fun AdaptiveContentContainer(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    useFullWidth: Boolean = false,
    content: @Composable BoxScope.() -> Unit
) {
    // useFullWidth bypasses the LayoutUtils fraction. The result is the share of the available
    // width the inner box takes; for example, 0.8 on a 600dp screen gives 480dp.
    val contentWidth = if (useFullWidth) 1f else LayoutUtils.getContentWidthPercent()
    
    // The outer box aligns its child TopCenter, so a narrowed inner box is centered horizontally,
    // with 60dp margins on each side in the 480dp case. The caller's contentAlignment applies only
    // to the inner box.
    Box(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction = contentWidth),
            contentAlignment = contentAlignment
        ) {
            content()
        }
    }
}

/**
 * Two-pane master-detail container that adapts to screen size
 */
@Composable
fun TwoPaneContainer(
    modifier: Modifier = Modifier,
    showSecondPane: Boolean = true,
    firstPane: @Composable () -> Unit,
    secondPane: @Composable () -> Unit
) {
    // All four values are read on every composition, even when the branch that uses them is not
    // taken. The ratio is the first pane's share, and 1 minus the ratio is the second's.
    val useTwoPane = LayoutUtils.shouldUseTwoPane()
    val twoPaneRatio = LayoutUtils.getTwoPaneRatio()
    val screenOrientation = LayoutUtils.getScreenOrientation()
    val layoutInfo: FoldableLayoutInfo = rememberFoldableLayoutInfo()
    
    // Two panes need both the LayoutUtils decision and the caller's showSecondPane; otherwise
    // control falls to the single-pane box at the end.
    if (useTwoPane && showSecondPane) {
        // Hinge alignment is used only when the fold is book mode, vertical and separating all at
        // once; any other fold state uses the orientation-based layouts below.
        if (
            layoutInfo.isBookMode &&
            layoutInfo.isVertical &&
            layoutInfo.isSeparating
        ) {
        BoxWithConstraints(
            modifier = modifier.fillMaxSize()
        ) {
                // Pane widths come from the fold bounds measured against this box's own maxWidth:
                // the left pane ends where the fold starts, and the right pane starts where it
                // ends. For example, 800dp wide with bounds 396..404 gives 396dp on each side.
                val totalWidth = maxWidth
                val leftWidth = layoutInfo.bounds.left.coerceIn(0.dp, totalWidth)
                // The gap between panes uses the reported hinge width, kept at least 1dp so that a
                // zero-width hinge still draws a visible separator.
                val hingeWidth = layoutInfo.hingeWidth.coerceAtLeast(1.dp)
                val rightWidth = (totalWidth - layoutInfo.bounds.right).coerceAtLeast(0.dp)

                // A zero-width pane means the fold lies at or beyond an edge of this box, so the
                // hinge-aligned layout is dropped for the ratio-weighted one.
                if (leftWidth > 0.dp && rightWidth > 0.dp) {
                    Row(modifier = Modifier.fillMaxSize()) {
                        Box(
                            modifier = Modifier
                                .width(leftWidth)
                                .fillMaxHeight()
                        ) {
                            firstPane()
                        }

                        Spacer(
                            modifier = Modifier
                                .width(hingeWidth)
                                .fillMaxHeight()
                                .background(Color.LightGray.copy(alpha = 0.35f))
                        )

                        Box(
                            modifier = Modifier
                                .width(rightWidth)
                                .fillMaxHeight()
                        ) {
                            secondPane()
                        }
                    }
                } else {
                    // Fallback if fold bounds are invalid for this device.
                    Row(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // This uses the same weighted split as the landscape branch, with a 1dp
                        // separator in place of the hinge gap.
                        Box(
                            modifier = Modifier
                                .weight(twoPaneRatio)
                                .fillMaxHeight()
                        ) {
                            firstPane()
                        }

                        Spacer(
                            modifier = Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(Color.LightGray)
                        )

                        Box(
                            modifier = Modifier
                                .weight(1f - twoPaneRatio)
                                .fillMaxHeight()
                        ) {
                            secondPane()
                        }
                    }
                }
            }
        } else if (screenOrientation == ScreenOrientation.LANDSCAPE) {
            // Side-by-side panes are split by weight: with a ratio of 0.4, the first pane gets 40%
            // and the second 60% of the width left after the 1dp divider.
            Row(
                modifier = modifier.fillMaxSize()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(twoPaneRatio)
                ) {
                    firstPane()
                }

                Divider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp),
                    color = Color.LightGray
                )

                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f - twoPaneRatio)
                ) {
                    secondPane()
                }
            }
        } else {
            // Any orientation other than LANDSCAPE stacks the panes vertically, dividing the
            // height by the same ratio.
            Column(
                modifier = modifier.fillMaxSize()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(twoPaneRatio)
                ) {
                    firstPane()
                }
                
                Divider() // Default divider for Column
                
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f - twoPaneRatio)
                ) {
                    secondPane()
                }
            }
        }
    } else {
        // Single pane: show the second pane when requested, otherwise the first
        Box(
            modifier = modifier.fillMaxSize()
        ) {
            if (showSecondPane) {
                secondPane()
            } else {
                firstPane()
            }
        }
    }
}

/**
 * Container for grid-based layouts that adapts to screen size
 */
@Composable
fun AdaptiveGridContainer(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(LayoutUtils.getSpacing()),
    itemSpacing: Dp = LayoutUtils.getSpacing(),
    content: @Composable (columns: Int) -> Unit
) {
    // The column count is only passed to content, and arranging items with it is left to the
    // caller. The content sits in AdaptiveContentContainer's centered area, which is not full
    // width.
    val columns = LayoutUtils.getGridColumnCount()
    
    AdaptiveContentContainer(
        modifier = modifier,
        useFullWidth = false
    ) {
        content(columns)
    }
}

/**
 * Card that adapts to screen size
 */
@Composable
fun AdaptiveCard(
    modifier: Modifier = Modifier,
    elevation: Dp = 2.dp,
    backgroundColor: Color = Color.White,
    content: @Composable ColumnScope.() -> Unit
) {
    val screenSizeClass = LayoutUtils.getScreenSizeClass()
    // Inner padding grows with the size class: 12dp for compact, 16dp for medium and 20dp for
    // expanded. This when has no else branch, so it compiles only while it covers every
    // ScreenSizeClass value.
    val contentPadding = when (screenSizeClass) {
        com.caldaria.merchant.ui.util.ScreenSizeClass.COMPACT -> 12.dp
        com.caldaria.merchant.ui.util.ScreenSizeClass.MEDIUM -> 16.dp
        com.caldaria.merchant.ui.util.ScreenSizeClass.EXPANDED -> 20.dp
    }
    
    // The card always fills its width, and the elevation and backgroundColor parameters become the
    // Material 3 card elevation and container colour.
    Card(
        modifier = modifier
            .fillMaxWidth(),
        elevation = CardDefaults.cardElevation(
            defaultElevation = elevation
        ),
        colors = CardDefaults.cardColors(containerColor = backgroundColor)
    ) {
        // The caller's content runs in a Column scope inside the size-dependent padding.
        Column(
            modifier = Modifier.padding(contentPadding),
            content = content
        )
    }
}

/**
 * Adaptive detail container that respects screen orientation and size
 */
@Composable
fun AdaptiveDetailContainer(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    val screenSizeClass = LayoutUtils.getScreenSizeClass()
    val screenOrientation = LayoutUtils.getScreenOrientation()
    
    // Calculate appropriate width fraction based on screen size and orientation
    val widthFraction = when (screenSizeClass) {
        // Compact screens use the full width. Medium screens use 0.85 in portrait and 0.7
        // otherwise, and expanded screens use 0.7 or 0.6. A 1000dp medium screen in landscape
        // gives a 700dp content column.
        com.caldaria.merchant.ui.util.ScreenSizeClass.COMPACT -> 1f
        com.caldaria.merchant.ui.util.ScreenSizeClass.MEDIUM -> {
            if (screenOrientation == ScreenOrientation.PORTRAIT) 0.85f else 0.7f
        }
        com.caldaria.merchant.ui.util.ScreenSizeClass.EXPANDED -> {
            if (screenOrientation == ScreenOrientation.PORTRAIT) 0.7f else 0.6f
        }
    }
    
    Surface(
        modifier = modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The top bar spans the full width above the content and is not narrowed by
            // widthFraction.
            topBar()
            
            // As in AdaptiveContentContainer, a TopCenter outer box centers the width-limited
            // inner box horizontally.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction = widthFraction)
                ) {
                    content()
                }
            }
        }
    }
}
