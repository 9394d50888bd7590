/*
 * Lays out the full-screen editor for an agricultural service case, built from state holders that
 * the caller owns. The screen has a top bar with back and save actions, a three-step progress row,
 * a scrolling form body and a bottom surface pinned under it. The class keeps no state of its own.
 * It forwards the same MutableState objects to AgriServiceEditorDialogSaveAction,
 * AgriServiceEditorDialogLazyContent and AgriServiceEditorDialogSurfaceContent, so a value typed
 * into the form body is the value those other parts read. The saving flag is read during
 * composition, so any change to it recomposes the top bar and turns its buttons on or off.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope

/**
 * Most constructor parameters are MutableState or MutableIntState/MutableLongState holders. A
 * write through any of them, whether here or in a child composable, updates the caller's state and
 * recomposes every reader. customers, seedVarieties, products and operatorName are plain values,
 * fixed for the life of this instance.
 */
private class AgriServiceEditorDialogContent(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val selectedCustomer: MutableState<Customer?>,
    private val crop: MutableState<String>,
    private val field: MutableState<String>,
    private val area: MutableState<String>,
    private val stage: MutableState<String>,
    private val issue: MutableState<String>,
    private val description: MutableState<String>,
    private val solution: MutableState<String>,
    private val selectedProducts: MutableState<Set<String>>,
    private val images: MutableState<List<PendingServicePhoto>>,
    private val followUpAt: MutableState<Long?>,
    private val customerMenu: MutableState<Boolean>,
    private val customers: List<Customer>,
    private val seedVarieties: List<String>,
    private val variety: MutableState<String>,
    private val operatorName: String,
    private val severity: MutableState<String>,
    private val affectedPercent: MutableIntState,
    private val diagnosis: MutableState<String>,
    private val diagnosisBasis: MutableState<String>,
    private val uploadProgress: MutableIntState,
    private val photoTakenAt: MutableLongState,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val scope: CoroutineScope,
    private val uploadError: MutableState<String?>,
    private val dosage: MutableState<String>,
    private val waterVolume: MutableState<String>,
    private val applicationMethod: MutableState<String>,
    private val applicationMethodVersion: MutableIntState,
    private val showCustomApplicationMethod: MutableState<Boolean>,
    private val safetyInterval: MutableState<String>,
    private val products: List<Product>,
    private val onSaved: (AgriServiceCase) -> Unit,
) {
    // Declared as an operator invoke, so the caller can compose an instance by calling it like a
    // function. It reads saving.value, description.value and solution.value directly, which makes
    // this body recompose whenever any of the three changes.
    @Composable
    operator fun invoke() {
            // fillMaxSize plus both system-bar paddings keep the top bar clear of the status bar
            // and the bottom surface clear of the navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The top bar has a fixed 54 dp height with 6 dp side padding, and its children
                // are centred vertically.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The back button is disabled while saving.value is true, so the screen cannot
                    // be dismissed in the middle of a save.
                    IconButton(
                        onClick = onDismiss,
                        enabled = !saving.value,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                    // weight(1f) gives the title all the width the two buttons leave free. That
                    // pushes the save button to the far end of the row.
                    Text(
                        appString(R.string.auto_l10n_2d37bdc040a0),
                        modifier = Modifier.weight(1f),
                        color = AgriInk,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A new AgriServiceEditorDialogSaveAction is built on each recomposition and
                    // used directly as the click handler. It gets the customer, crop, field, area,
                    // stage, issue, description, solution, product, image and follow-up holders,
                    // but none of the severity, diagnosis, dosage or application holders. Like the
                    // back button, it is disabled while saving.value is true.
                    TextButton(
                        onClick = AgriServiceEditorDialogSaveAction(
                            context = context,
                            selectedCustomer = selectedCustomer,
                            crop = crop,
                            field = field,
                            area = area,
                            stage = stage,
                            issue = issue,
                            description = description,
                            solution = solution,
                            selectedProducts = selectedProducts,
                            images = images,
                            followUpAt = followUpAt
                        ),
                        enabled = !saving.value,
                    ) {
                        // The button label is a literal string, unlike the title, which is looked
                        // up through appString.
                        Text("保存")
                    }
                }
                // Step indicator: a step counts as done once its main text is filled in
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Step 1 is passed true unconditionally, so it always shows as done. Steps 2
                    // and 3 use isNotBlank, so whitespace-only text does not count: a description
                    // of "   " leaves step 2 not done, while "a" marks it done.
                    EditorStep("1", "基本信息", true)
                    EditorStep("2", "现场诊断", description.value.isNotBlank())
                    EditorStep("3", "方案回访", solution.value.isNotBlank())
                }
                // weight(1f) gives the list only the height left between the header rows and the
                // bottom surface. The list scrolls inside that space and the surface stays fixed
                // at the bottom. Items get 10 dp gaps and 16/14 dp content padding.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This call receives every editable holder plus imagePicker, scope, context,
                    // uploadProgress, photoTakenAt and uploadError. It is the widest set passed
                    // anywhere in this class. Because these are the same objects given to the save
                    // action and the bottom surface, form edits reach them without any copying.
                    AgriServiceEditorDialogLazyContent(
                        customerMenu = customerMenu,
                        selectedCustomer = selectedCustomer,
                        customers = customers,
                        crop = crop,
                        area = area,
                        field = field,
                        stage = stage,
                        seedVarieties = seedVarieties,
                        variety = variety,
                        operatorName = operatorName,
                        issue = issue,
                        description = description,
                        severity = severity,
                        affectedPercent = affectedPercent,
                        diagnosis = diagnosis,
                        diagnosisBasis = diagnosisBasis,
                        images = images,
                        uploadProgress = uploadProgress,
                        photoTakenAt = photoTakenAt,
                        imagePicker = imagePicker,
                        saving = saving,
                        scope = scope,
                        context = context,
                        uploadError = uploadError,
                        solution = solution,
                        dosage = dosage,
                        waterVolume = waterVolume,
                        applicationMethod = applicationMethod,
                        applicationMethodVersion = applicationMethodVersion,
                        showCustomApplicationMethod = showCustomApplicationMethod,
                        safetyInterval = safetyInterval,
                        products = products,
                        selectedProducts = selectedProducts,
                        followUpAt = followUpAt
                    )
                }
                // A white Surface with an 8 dp shadow sits directly under the weighted list. The
                // shadow visually separates the fixed bottom area from the scrolling form.
                Surface(
                    color = Color.White,
                    shadowElevation = 8.dp,
                ) {
                    // Besides the form holders, this call also receives onDismiss, onSaved, scope,
                    // uploadProgress and uploadError. Its holder set is broader than the top-bar
                    // save action's, since it includes severity, affectedPercent, diagnosis,
                    // diagnosisBasis, photoTakenAt, dosage, waterVolume, applicationMethod and
                    // safetyInterval. It does not receive applicationMethodVersion or
                    // showCustomApplicationMethod, which only the form body gets.
                    AgriServiceEditorDialogSurfaceContent(
                        onDismiss = onDismiss,
                        saving = saving,
                        context = context,
                        scope = scope,
                        selectedCustomer = selectedCustomer,
                        uploadProgress = uploadProgress,
                        uploadError = uploadError,
                        onSaved = onSaved,
                        products = products,
                        operatorName = operatorName,
                        selectedProducts = selectedProducts,
                        field = field,
                        crop = crop,
                        variety = variety,
                        area = area,
                        stage = stage,
                        issue = issue,
                        description = description,
                        diagnosis = diagnosis,
                        solution = solution,
                        followUpAt = followUpAt,
                        images = images,
                        severity = severity,
                        affectedPercent = affectedPercent,
                        diagnosisBasis = diagnosisBasis,
                        photoTakenAt = photoTakenAt,
                        dosage = dosage,
                        waterVolume = waterVolume,
                        applicationMethod = applicationMethod,
                        safetyInterval = safetyInterval
                    )
                }
            }
        }
    }
