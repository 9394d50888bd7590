/*
 * Turns the current screen configuration into layout decisions, and provides a few container
 * composables that apply them. Every decision starts from LocalConfiguration: getScreenSizeClass
 * sorts by width alone at 600 and 840 dp, getScreenOrientation compares width with height, and the
 * spacing, type, column and width getters branch on those two results, some also on the narrow or
 * short phone checks. The two-pane helpers first read rememberFoldableLayoutInfo and only then
 * fall back to size class and orientation. The top-level composables take their default widths and
 * paddings from LayoutUtils during composition, so a configuration change gives them new values.
 */
package com.caldaria.merchant.ui.util

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.utils.rememberFoldableLayoutInfo

/** Responsive spacing, typography, and column counts derived from screen size class + orientation. */
object LayoutUtils {

    /** Small phone breakpoints. */
    private const val NARROW_PHONE_WIDTH_DP = 360
    /**
     * Both limits are inclusive, so a 360×640 dp screen counts as narrow and as short.
     */
    private const val SHORT_PHONE_HEIGHT_DP = 640

    /**
     * Widths from 600 up to 839 dp are MEDIUM, and 840 dp or more is EXPANDED; height never
     * affects the size class.
     */
    private const val TABLET_WIDTH_THRESHOLD_DP = 600
    private const val LARGE_TABLET_WIDTH_THRESHOLD_DP = 840

    // =====================================================================
    // DEVICE TYPE DETECTION
    // =====================================================================

    @Composable
    fun isNarrowPhone(): Boolean =
        LocalConfiguration.current.screenWidthDp <= NARROW_PHONE_WIDTH_DP

    /**
     * A phone is short when its height in dp is at or below SHORT_PHONE_HEIGHT_DP, whatever its
     * width.
     */
    @Composable
    fun isShortPhone(): Boolean =
        LocalConfiguration.current.screenHeightDp <= SHORT_PHONE_HEIGHT_DP

    /**
     * True when either limit is met; getSpacing and getCardPadding use it to shrink COMPACT
     * values.
     */
    @Composable
    fun isSmallPhone(): Boolean = isNarrowPhone() || isShortPhone()

    /**
     * Only the configuration's dp width and height are used, not the device rotation.
     */
    @Composable
    fun getScreenOrientation(): ScreenOrientation {
        val configuration = LocalConfiguration.current
        // The comparison is strict, so a square screen (width equal to height) reports PORTRAIT.
        return if (configuration.screenWidthDp > configuration.screenHeightDp) {
            ScreenOrientation.LANDSCAPE
        } else {
            ScreenOrientation.PORTRAIT
        }
    }

    /**
     * Because the size class depends on width only, rotating a phone can raise its class: a
     * 411×891 dp phone is COMPACT in portrait but EXPANDED in landscape, where its width becomes
     * 891.
     */
    @Composable
    fun getScreenSizeClass(): ScreenSizeClass {
        val configuration = LocalConfiguration.current
        return when {
            // Checks run from the largest threshold down, so the first match wins and the ranges
            // do not overlap.
            configuration.screenWidthDp >= LARGE_TABLET_WIDTH_THRESHOLD_DP -> ScreenSizeClass.EXPANDED
            configuration.screenWidthDp >= TABLET_WIDTH_THRESHOLD_DP -> ScreenSizeClass.MEDIUM
            else -> ScreenSizeClass.COMPACT
        }
    }

    /**
     * Any non-COMPACT class counts as a tablet, including a phone in landscape whose width reaches
     * 600 dp.
     */
    @Composable
    fun isTablet(): Boolean {
        val sizeClass = getScreenSizeClass()
        return sizeClass != ScreenSizeClass.COMPACT
    }

    @Composable
    fun isLandscape(): Boolean {
        return getScreenOrientation() == ScreenOrientation.LANDSCAPE
    }

    // =====================================================================
    // ADAPTIVE LAYOUT CONFIG
    // =====================================================================

    @Composable
    fun AdaptiveLayout(
        content: @Composable (LayoutConfig) -> Unit
    ) {
        // maxWidth and maxHeight come from this box's incoming constraints, while the size class
        // and orientation come from the whole screen, so the config can mix screen-level buckets
        // with a smaller local area.
        BoxWithConstraints {
            val sizeClass = getScreenSizeClass()
            val orientation = getScreenOrientation()

            val layoutConfig = LayoutConfig(
                sizeClass,
                orientation,
                maxWidth,
                maxHeight
            )

            // content runs inside the BoxWithConstraints, so it is laid out with the box's own
            // constraints.
            content(layoutConfig)
        }
    }

    // =====================================================================
    // GRID / LIST COLUMNS
    // =====================================================================

    @Composable
    fun getGridColumnCount(): Int {
        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        // MEDIUM and EXPANDED share the same counts: 2 columns in portrait and 4 in landscape.
        return when (sizeClass) {
            ScreenSizeClass.COMPACT ->
                if (orientation == ScreenOrientation.PORTRAIT) 1 else 2
            ScreenSizeClass.MEDIUM ->
                if (orientation == ScreenOrientation.PORTRAIT) 2 else 4
            ScreenSizeClass.EXPANDED ->
                if (orientation == ScreenOrientation.PORTRAIT) 2 else 4
        }
    }

    /** Content width percentage (0-1). */
    @Composable
    fun getContentWidthPercent(): Float {
        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        // The result is a fraction of the available width; for example, an EXPANDED landscape
        // screen 1000 dp wide gives 0.8 × 1000 = 800 dp.
        return when (sizeClass) {
            ScreenSizeClass.COMPACT -> 1.0f
            ScreenSizeClass.MEDIUM ->
                if (orientation == ScreenOrientation.PORTRAIT) 0.95f else 0.9f
            ScreenSizeClass.EXPANDED ->
                if (orientation == ScreenOrientation.PORTRAIT) 0.85f else 0.8f
        }
    }

    /**
     * Returns the share of the width given to the first pane; 1.0 means one pane takes all of it.
     */
    @Composable
    fun getTwoPaneRatio(): Float {
        // The fold information is checked before the size class, so a folding device in book mode
        // places the split at its fold.
        val info = rememberFoldableLayoutInfo()
        val config = LocalConfiguration.current

        // The path requires a fold edge above 0 dp and a non-zero screen width, so the division
        // below never divides by zero.
        if (info.isBookMode && info.bounds.left > 0.dp && config.screenWidthDp > 0) {
            // The fold's left edge divided by the screen width is clamped to 0.3–0.7: a fold at
            // 420 dp on an 840 dp screen gives 0.5, and one at 200 dp gives 0.238, which is raised
            // to 0.3.
            return (info.bounds.left.value / config.screenWidthDp)
                .coerceIn(0.3f, 0.7f)
        }

        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        // Without a usable fold, the split comes from size class and orientation, and COMPACT
        // always uses one full-width pane.
        return when (sizeClass) {
            ScreenSizeClass.COMPACT -> 1.0f
            ScreenSizeClass.MEDIUM ->
                if (orientation == ScreenOrientation.PORTRAIT) 1.0f else 0.4f
            ScreenSizeClass.EXPANDED ->
                if (orientation == ScreenOrientation.PORTRAIT) 0.6f else 0.35f
        }
    }

    /**
     * The fold states are checked in order: tabletop mode rules out two panes before book mode is
     * considered, and only then does the size class decide.
     */
    @Composable
    fun shouldUseTwoPane(): Boolean {
        val info = rememberFoldableLayoutInfo()

        if (info.isTabletopMode) return false
        // Book mode alone is not enough; the fold must also report isSeparating before two panes
        // are forced.
        if (info.isBookMode && info.isSeparating) return true

        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        return when (sizeClass) {
            ScreenSizeClass.COMPACT -> false
            // A MEDIUM screen shows two panes only in landscape, while an EXPANDED screen always
            // does.
            ScreenSizeClass.MEDIUM -> orientation == ScreenOrientation.LANDSCAPE
            ScreenSizeClass.EXPANDED -> true
        }
    }

    // =====================================================================
    // RESPONSIVE SPACING
    // =====================================================================

    @Composable
    fun getSpacing(): Dp {
        // Gaps grow with the size class; only COMPACT further checks for a small phone and drops
        // from 8 to 6 dp.
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> if (isSmallPhone()) 6.dp else 8.dp
            ScreenSizeClass.MEDIUM -> 12.dp
            ScreenSizeClass.EXPANDED -> 16.dp
        }
    }

    @Composable
    fun getHorizontalPadding(): Dp {
        return when (getScreenSizeClass()) {
            // Only the narrow check applies here, so a short phone that is not narrow keeps 16 dp.
            ScreenSizeClass.COMPACT -> if (isNarrowPhone()) 12.dp else 16.dp
            ScreenSizeClass.MEDIUM -> 24.dp
            ScreenSizeClass.EXPANDED -> 32.dp
        }
    }

    @Composable
    fun getCardPadding(): Dp {
        return when (getScreenSizeClass()) {
            // Card padding uses the wider small-phone test, so a short phone also drops to 12 dp.
            ScreenSizeClass.COMPACT -> if (isSmallPhone()) 12.dp else 16.dp
            ScreenSizeClass.MEDIUM -> 20.dp
            ScreenSizeClass.EXPANDED -> 24.dp
        }
    }

    @Composable
    fun getCardCornerRadius(): Dp {
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> 12.dp
            ScreenSizeClass.MEDIUM -> 16.dp
            ScreenSizeClass.EXPANDED -> 20.dp
        }
    }

    // =====================================================================
    // RESPONSIVE TYPOGRAPHY
    // =====================================================================

    @Composable
    fun getTitleFontSize(): TextUnit {
        // Title size steps by 2 sp per class, and a narrow phone gets 1 sp less than other COMPACT
        // screens.
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> if (isNarrowPhone()) 17.sp else 18.sp
            ScreenSizeClass.MEDIUM -> 20.sp
            ScreenSizeClass.EXPANDED -> 22.sp
        }
    }

    @Composable
    fun getBodyFontSize(): TextUnit {
        // Body text steps by 1 sp per class, from 13 sp on a narrow phone up to 16 sp on EXPANDED.
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> if (isNarrowPhone()) 13.sp else 14.sp
            ScreenSizeClass.MEDIUM -> 15.sp
            ScreenSizeClass.EXPANDED -> 16.sp
        }
    }

    // =====================================================================
    // RESPONSIVE SIZES
    // =====================================================================

    /** Max content width. */
    @Composable
    fun getMaxContentWidth(): Dp {
        // Dp.Infinity marks an unlimited width; responsiveWidth checks for this value and then
        // skips the cap.
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> Dp.Infinity
            ScreenSizeClass.MEDIUM -> 900.dp
            ScreenSizeClass.EXPANDED -> 1200.dp
        }
    }

    @Composable
    fun getIconSize(): Dp {
        return when (getScreenSizeClass()) {
            // Icons shrink to 22 dp only on narrow COMPACT screens.
            ScreenSizeClass.COMPACT -> if (isNarrowPhone()) 22.dp else 24.dp
            ScreenSizeClass.MEDIUM -> 28.dp
            ScreenSizeClass.EXPANDED -> 32.dp
        }
    }

    // =====================================================================
    // COLUMN COUNTS FOR SPECIFIC CONTENT TYPES
    // =====================================================================

    /** Stat card columns. */
    @Composable
    fun getStatCardColumns(): Int {
        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        // COMPACT always uses 2 stat columns, even in landscape.
        return when (sizeClass) {
            ScreenSizeClass.COMPACT -> 2
            ScreenSizeClass.MEDIUM ->
                if (orientation == ScreenOrientation.LANDSCAPE) 4 else 3
            ScreenSizeClass.EXPANDED -> 4
        }
    }

    /** Quick action columns. */
    @Composable
    fun getQuickActionColumns(): Int {
        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        // Quick-action counts depend on orientation only for MEDIUM and EXPANDED, rising to 8 on a
        // landscape EXPANDED screen.
        return when (sizeClass) {
            ScreenSizeClass.COMPACT -> 4
            ScreenSizeClass.MEDIUM ->
                if (orientation == ScreenOrientation.LANDSCAPE) 6 else 5
            ScreenSizeClass.EXPANDED ->
                if (orientation == ScreenOrientation.LANDSCAPE) 8 else 6
        }
    }

    // =====================================================================
    // RESPONSIVE MODIFIERS
    // =====================================================================

    /** Constrains composable width to max on tablets. */
    @Composable
    fun Modifier.responsiveWidth(): Modifier {
        // The modifier caps the width but does not center it, so the parent must place the capped
        // element.
        val maxWidth = getMaxContentWidth()
        return if (maxWidth != Dp.Infinity) {
            // The width is capped before fillMaxWidth, so the element fills only up to the cap; on
            // a MEDIUM screen 1000 dp wide it becomes 900 dp.
            this.widthIn(max = maxWidth).fillMaxWidth()
        } else {
            this.fillMaxWidth()
        }
    }

    // =====================================================================
    // FORM HELPERS
    // =====================================================================

    /** Form field columns. */
    @Composable
    fun getFormColumns(): Int {
        val sizeClass = getScreenSizeClass()
        val orientation = getScreenOrientation()
        // ResponsiveFormRow reads this count and treats 1 as stacked fields and any other value as
        // one row.
        return when (sizeClass) {
            ScreenSizeClass.COMPACT -> 1
            ScreenSizeClass.MEDIUM -> if (orientation == ScreenOrientation.LANDSCAPE) 2 else 1
            ScreenSizeClass.EXPANDED -> 2
        }
    }

    // =====================================================================
    // DETAILS / LIST CONTENT MAX WIDTH
    // =====================================================================

    @Composable
    fun getDetailMaxWidth(): Dp {
        // Detail width stays narrower than the list width in each bounded class: 720 against 960
        // dp, and 800 against 1200 dp.
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> Dp.Infinity
            ScreenSizeClass.MEDIUM -> 720.dp
            ScreenSizeClass.EXPANDED -> 800.dp
        }
    }

    /** Full list content max width. */
    @Composable
    fun getListMaxWidth(): Dp {
        return when (getScreenSizeClass()) {
            ScreenSizeClass.COMPACT -> Dp.Infinity
            ScreenSizeClass.MEDIUM -> 960.dp
            ScreenSizeClass.EXPANDED -> 1200.dp
        }
    }
}

/**
 * Composables reutilizables de utilidad para adaptar layouts según el tamaño de pantalla.
 *
 * Los valores por defecto se toman de [LayoutUtils].
 */

// ─────────────────────────────────────────────────────────────────────────────
//  Contenedor principal — restringe ancho y centra
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Contenedor base para pantallas completas.
 *
 * Centra el contenido horizontalmente y limita su ancho a [maxWidth],
 * salvo que [maxWidth] sea [Dp.Infinity], en cuyo caso llena el ancho disponible.
 *
 * @param modifier       Modificador adicional.
 * @param maxWidth       Ancho máximo. Default: [LayoutUtils.getListMaxWidth].
 * @param horizontalPadding Padding lateral. Default: [LayoutUtils.getHorizontalPadding].
 * @param backgroundColor Color de fondo del contenedor.
 * @param content        Contenido interno.
 */
@Composable
fun ResponsiveContainer(
    modifier: Modifier = Modifier,
    maxWidth: Dp = LayoutUtils.getListMaxWidth(),
    horizontalPadding: Dp = LayoutUtils.getHorizontalPadding(),
    backgroundColor: Color = Color.Transparent,
    content: @Composable BoxScope.() -> Unit,
) {
    // The outer box fills the screen and centers its child at the top, which keeps the capped
    // inner box in the middle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Restrict max width unless it is unbounded
        val effectiveModifier = if (maxWidth != Dp.Infinity) {
            // An unbounded maxWidth adds no cap, so the inner box fills the whole width.
            Modifier.widthIn(max = maxWidth)
        } else {
            Modifier
        }

        // Padding is applied inside the cap, so a MEDIUM screen with a 960 dp cap and 24 dp
        // padding leaves at most 912 dp for content.
        Box(
            modifier = Modifier
                .then(effectiveModifier)
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  ResponsiveScrollContainer — versión con scroll vertical incorporado
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Combina ResponsiveContainer con scroll vertical.
 * Útil para formularios largos.
 *
 * @param modifier       Modificador adicional.
 * @param maxWidth       Ancho máximo. Default: [LayoutUtils.getListMaxWidth].
 * @param horizontalPadding Padding lateral.
 * @param verticalPadding   Padding vertical del contenido.
 * @param backgroundColor Color de fondo.
 * @param content        Contenido interno (composables que fluyen verticalmente).
 */
@Composable
fun ResponsiveScrollContainer(
    modifier: Modifier = Modifier,
    maxWidth: Dp = LayoutUtils.getListMaxWidth(),
    horizontalPadding: Dp = LayoutUtils.getHorizontalPadding(),
    verticalPadding: Dp = 16.dp,
    backgroundColor: Color = Color.Transparent,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer box has the same centered structure as ResponsiveContainer, but the inner child is
    // a scrolling Column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopCenter,
    ) {
        val effectiveModifier = if (maxWidth != Dp.Infinity) {
            Modifier.widthIn(max = maxWidth)
        } else {
            Modifier
        }

        // verticalScroll comes before padding, so the padding scrolls along with the content; the
        // Column measures its children with unbounded height, so they cannot depend on a height
        // limit.
        Column(
            modifier = Modifier
                .then(effectiveModifier)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  ResponsiveFormRow — fila de campos responsive
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Dispone sus hijos en columna si [LayoutUtils.getFormColumns] es 1,
 * o en fila en caso contrario, separados por [LayoutUtils.getSpacing].
 *
 * @param modifier Modificador adicional.
 * @param content  Hijos que se distribuyen según el layout.
 */
@Composable
fun ResponsiveFormRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Both values are read during composition, so the layout switches when rotation changes the
    // size class or orientation.
    val columns = LayoutUtils.getFormColumns()
    val spacing = LayoutUtils.getSpacing()

    // Only a count of exactly 1 stacks the fields; any other count puts all children in one row.
    if (columns == 1) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
            content = { content() },
        )
    } else {
        // content gets no RowScope, so children cannot use weight and each keeps its own width.
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  TwoPaneLayout — lista + detalle lado a lado en tablet
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Layout de dos paneles para pantallas List-Detail.
 *
 * - En **tablet landscape** con [showDetailPane] → muestra [listPane] y [detailPane] lado a lado.
 * - En cualquier otro caso → muestra solo [listPane].
 *
 * @param modifier        Modificador adicional.
 * @param listPane        Composable de la lista (panel izquierdo / único).
 * @param detailPane      Composable del detalle (panel derecho / oculto si no hay espacio).
 * @param listWeight      Proporción del espacio para la lista [0–1]. Default: 0.4f.
 * @param showDetailPane  Indica si se muestra el panel de detalle.
 */
@Composable
fun TwoPaneLayout(
    modifier: Modifier = Modifier,
    listPane: @Composable () -> Unit,
    detailPane: @Composable () -> Unit,
    listWeight: Float = 0.4f,
    showDetailPane: Boolean = true,
) {
    // This check uses the size class only, not the fold checks that shouldUseTwoPane and
    // getTwoPaneRatio apply.
    val isTablet    = LayoutUtils.isTablet()
    val isLandscape = LayoutUtils.isLandscape()

    // All three conditions must hold; a MEDIUM or EXPANDED screen in portrait shows only the list,
    // even when showDetailPane is true.
    if (isTablet && isLandscape && showDetailPane) {
        // Compose requires positive weights, so listWeight must lie strictly between 0 and 1; the
        // default 0.4 gives the list 40 % and the detail 60 % of the width.
        Row(
            modifier = modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Panel de lista (izquierda)
            Box(
                modifier = Modifier.weight(listWeight),
                contentAlignment = Alignment.TopStart,
            ) {
                listPane()
            }
            // Panel de detalle (derecha)
            Box(
                modifier = Modifier.weight(1f - listWeight),
                contentAlignment = Alignment.TopStart,
            ) {
                detailPane()
            }
        }
    } else {
        // Solo la lista
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // In single-pane mode detailPane is never composed, so any state it holds is dropped
            // when the screen leaves the two-pane case.
            listPane()
        }
    }
}
