/*
 * Shows photos full screen in a dialog: a pager with one ZoomableImagePage per photo, plus a
 * control layer on top. The viewer picks its photo list and rotation keys from its parameters,
 * clamps the start page and reports each page change. Control visibility is one state that any
 * page can toggle with a tap, and the save, share and arrow buttons act on the current page. Each
 * page keeps its own zoom, pan and rotation state and, when it has a key, hands them to
 * ZoomableImageDisposeResult as it leaves.
 */
package com.caldaria.merchant.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.launch

/**
 * Full-screen pager over photos: pinch to zoom and pan, double tap to zoom, tap to show or hide
 * the controls, rotate, save to the gallery and share. Callers name the photos in one of their
 * own ways (imageUris, images, or imageUrls alone); ids given beside the photos (receiptIds, or
 * imageUrls next to imageUris) key each photo's saved rotation.
 */
@Composable
fun ZoomableImageViewer(
    imageUris: List<Uri> = emptyList(),
    initialIndex: Int = 0,
    onDismiss: () -> Unit = {},
    imageUrls: List<Any> = emptyList(),
    receiptIds: List<String> = emptyList(),
    currentIndex: Int = initialIndex,
    images: List<Uri> = emptyList(),
    onClose: () -> Unit = onDismiss,
    onIndexChange: (Int) -> Unit = zoomableImageNoOpPageListener,
    enableSwipeToDismiss: Boolean = false,
    isOfflineMode: Boolean = false,
    isLocalImage: Boolean = false,
) {
    // imageUris wins, then images, then imageUrls. A url element that is already a Uri is kept;
    // anything else is parsed from its string form.
    val photos = imageUris.ifEmpty { images }.ifEmpty {
        imageUrls.map { it as? Uri ?: Uri.parse(it.toString()) }
    }
    // receiptIds win. imageUrls serve as keys only beside imageUris, since without imageUris they
    // are the photos themselves. For example, imageUris [a, b] with imageUrls ["r1", "r2"] gives
    // keys "r1" and "r2", while imageUrls alone gives no keys, so no page saves its rotation.
    val rotationKeys = receiptIds.ifEmpty {
        if (imageUris.isNotEmpty()) imageUrls.map { it.toString() } else emptyList()
    }
    // Returning here, before the pager is built, keeps photos.lastIndex at 0 or more for the clamp
    // below.
    if (photos.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Save and share run in coroutines. Reading the list through this state gives them the latest
    // photos, not those of the composition that launched them.
    val photosState = rememberUpdatedState(photos)
    val pagerState = rememberPagerState(
        initialPage = currentIndex.coerceIn(0, photos.lastIndex),
        pageCount = { photos.size }
    )
    val showControls = remember { mutableStateOf(true) }

    // Also fires once for the start page, so the caller hears the initial index too.
    LaunchedEffect(pagerState.currentPage) { onIndexChange(pagerState.currentPage) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this starts once when the viewer enters composition and is cancelled
        // when it leaves.
        monitorMemory(ZoomableImageMemoryCheck(Runtime.getRuntime(), 0.85))
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = enableSwipeToDismiss
        )
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                ZoomableImagePage(
                    uri = photos[page],
                    rotationKey = rotationKeys.getOrNull(page),
                    showControls = showControls,
                    showRotate = showControls.value && pagerState.currentPage == page
                )
            }
            if (showControls.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onClose, content = ZoomableImageViewerComposables.lambda3)
                    Text(
                        text = "${pagerState.currentPage + 1}/${photos.size}",
                        color = Color.White,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                    )
                    // Saving and sharing read the photo itself through the content resolver,
                    // which a web address does not give.
                    if (isLocalImage || photos[pagerState.currentPage].scheme != "http" &&
                        photos[pagerState.currentPage].scheme != "https"
                    ) {
                        IconButton(
                            onClick = { scope.launch { saveCurrentImage(context, pagerState.currentPage, photosState) } },
                            content = ZoomableImageViewerComposables.lambda4
                        )
                        IconButton(
                            onClick = { scope.launch { shareImage(context, pagerState.currentPage, photosState) } },
                            content = ZoomableImageViewerComposables.lambda5
                        )
                    }
                }
                // There is no back arrow on the first page and no forward arrow on the last.
                if (pagerState.currentPage > 0) {
                    IconButton(
                        onClick = { scope.launch { pagerState.scrollToPreviousPage(pagerState.currentPage) } },
                        modifier = Modifier.align(Alignment.CenterStart).rotate(180f),
                        content = ZoomableImageViewerComposables.lambda1
                    )
                }
                if (pagerState.currentPage < photos.lastIndex) {
                    IconButton(
                        onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                        modifier = Modifier.align(Alignment.CenterEnd),
                        content = ZoomableImageViewerComposables.lambda2
                    )
                }
            }
        }
    }
}

/**
 * One photo with its own zoom, pan and rotation; leaving the page saves a rotation made on a
 * keyed photo and resets the rest.
 */
@Composable
private fun ZoomableImagePage(
    uri: Uri,
    rotationKey: String?,
    showControls: MutableState<Boolean>,
    showRotate: Boolean,
) {
    val context = LocalContext.current
    // Every state here is keyed on uri, so a page slot given another photo starts again at scale
    // 1, with no offset and no rotation.
    val scale = remember(uri) { mutableStateOf(1f) }
    val offsetX = remember(uri) { mutableStateOf(0f) }
    val offsetY = remember(uri) { mutableStateOf(0f) }
    val rotation = remember(uri) { mutableStateOf(0f) }
    val isRetrying = remember(uri) { mutableStateOf(false) }
    val persistedRotation = remember(uri) { mutableStateOf(0f) }
    // These take the newest values on every recomposition, so the dispose handler reads the
    // rotation at the moment the page leaves, not when the effect started.
    val latestPersistedRotation = rememberUpdatedState(persistedRotation.value)
    val latestRotation = rememberUpdatedState(rotation.value)

    if (rotationKey != null) {
        // Only keyed photos register this handler. It is disposed and set up again if the uri or
        // the key changes.
        DisposableEffect(uri, rotationKey) {
            ZoomableImageDisposeResult(
                context, uri, rotationKey, latestPersistedRotation, latestRotation,
                scale, offsetX, offsetY, rotation
            )
        }
    }
    // Restarts each time the flag changes, and does work only when the flag turns true.
    LaunchedEffect(isRetrying.value) {
        if (isRetrying.value) clearRetryingAfterDelay(isRetrying)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(uri) { zoomAndPan(scale, offsetX, offsetY) }
            .pointerInput(uri) {
                detectTapGestures(
                    onTap = ControlsToggleOnTap(showControls),
                    onDoubleTap = ZoomableImageTapToggle(scale, offsetX, offsetY, rotation)
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // While retrying, the image is left out of composition; composing it again once the flag
        // clears starts a new load of the uri.
        if (!isRetrying.value) {
            SubcomposeAsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The state is read inside the layer block, so zoom, pan and rotation changes
                    // update the layer without recomposing the image.
                    scaleX = readScale(scale)
                    scaleY = readScale(scale)
                    translationX = readOffsetX(offsetX)
                    translationY = readOffsetY(offsetY)
                    rotationZ = rotation.value
                },
                loading = { CircularProgressIndicator(color = Color.White) },
                error = {
                    IconButton(
                        onClick = { setIsRetrying(isRetrying, true) },
                        content = ZoomableImageViewerComposables.lambda9
                    )
                }
            )
        }
        if (showRotate) {
            IconButton(
                onClick = { setRotation(rotation, (rotation.value + 90f) % 360f) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                content = ZoomableImageViewerComposables.lambda8
            )
        }
    }
}

/**
 * Plain reads and writes of the given holders. A read still counts as a state read wherever it is
 * made, such as inside the graphicsLayer block.
 */
internal fun readScale(state: MutableState<Float>): Float = state.value
internal fun setScale(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readOffsetX(state: MutableState<Float>): Float = state.value
internal fun setOffsetX(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readOffsetY(state: MutableState<Float>): Float = state.value
internal fun setOffsetY(state: MutableState<Float>, value: Float) { state.value = value }
internal fun setRotation(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readLatestRotation(state: State<Float>): Float = state.value
internal fun readLatestPersistedRotation(state: State<Float>): Float = state.value
internal fun readShowControls(state: MutableState<Boolean>): Boolean = state.value
internal fun setShowControls(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setIsRetrying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
