package com.caldaria.merchant.ui.util

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
 * @param maxWidth       Ancho máximo. Default: [LayoutUtils.listMaxWidth].
 * @param horizontalPadding Padding lateral. Default: [LayoutUtils.horizontalPadding].
 * @param backgroundColor Color de fondo del contenedor.
 * @param content        Contenido interno.
 */
@Composable
fun ResponsiveContainer(
    modifier: Modifier = Modifier,
    maxWidth: Dp = LayoutUtils.listMaxWidth,
    horizontalPadding: Dp = LayoutUtils.horizontalPadding,
    backgroundColor: Color = Color.Transparent,
    content: @Composable BoxScope.() -> Unit,
) {
    // The outer box always fills the whole screen, so backgroundColor also covers the margins
    // outside the width cap.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Restrict max width unless it is unbounded
        val effectiveModifier = if (maxWidth != Dp.Infinity) {
            // The width cap sits before fillMaxWidth, so fillMaxWidth only fills up to maxWidth.
            // The padding is applied inside that cap. With maxWidth 600dp and horizontalPadding
            // 16dp on a 900dp screen, the content is 568dp wide and the outer TopCenter centers
            // it.
            Modifier.widthIn(max = maxWidth)
        } else {
            Modifier
        }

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
 * @param maxWidth       Ancho máximo. Default: [LayoutUtils.listMaxWidth].
 * @param horizontalPadding Padding lateral.
 * @param verticalPadding   Padding vertical del contenido.
 * @param backgroundColor Color de fondo.
 * @param content        Contenido interno (composables que fluyen verticalmente).
 */
@Composable
fun ResponsiveScrollContainer(
    modifier: Modifier = Modifier,
    maxWidth: Dp = LayoutUtils.listMaxWidth,
    horizontalPadding: Dp = LayoutUtils.horizontalPadding,
    verticalPadding: Dp = 16.dp,
    backgroundColor: Color = Color.Transparent,
    content: @Composable ColumnScope.() -> Unit,
) {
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
 * Dispone sus hijos en columna si [LayoutUtils.formColumns] es 1,
 * o en fila en caso contrario, separados por [LayoutUtils.spacing].
 *
 * @param modifier Modificador adicional.
 * @param content  Hijos que se distribuyen según el layout.
 */
@Composable
fun ResponsiveFormRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val columns = LayoutUtils.formColumns
    val spacing = LayoutUtils.spacing

    // Only exactly 1 gives the stacked layout; every other value of formColumns, including 0, lays
    // the children out in a row.
    if (columns == 1) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
            content = { content() },
        )
    } else {
        // Children keep their own measured widths, because content has no RowScope and cannot use
        // weight. Spacing goes only between children, never at the ends.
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
    val isTablet    = LayoutUtils.isTablet
    val isLandscape = LayoutUtils.isLandscape

    // listPane is called from a different branch in each layout. When rotation or showDetailPane
    // switches the layout, state remembered inside listPane starts over. detailPane is not
    // composed at all outside the two-pane case.
    if (isTablet && isLandscape && showDetailPane) {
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
            listPane()
        }
    }
}
