/*
 * Builds the agricultural service editor's lazy list by appending one item per section, in a fixed
 * order, to a LazyListScope. The editor's state holders and dependencies are bundled into one
 * object that is used as the list-building function. Each section receives only the holders it
 * uses. Some holders are shared between sections, such as field and selectedCustomer, which also
 * reach the photo section, so a change made in one section is seen wherever that holder is read.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Product

import kotlinx.coroutines.CoroutineScope

/** Secciones del editor de servicios agrícolas, un elemento de la lista por sección. */
private class AgriServiceEditorItems(
    val customerMenu: MutableState<Boolean>,
    val selectedCustomer: MutableState<Customer?>,
    val customers: List<Customer>,
    val crop: MutableState<String>,
    val area: MutableState<String>,
    val field: MutableState<String>,
    val stage: MutableState<String>,
    val seedVarieties: List<String>,
    val variety: MutableState<String>,
    val operatorName: String,
    val issue: MutableState<String>,
    val description: MutableState<String>,
    val severity: MutableState<String>,
    val affectedPercent: MutableIntState,
    val diagnosis: MutableState<String>,
    val diagnosisBasis: MutableState<String>,
    val images: MutableState<List<PendingServicePhoto>>,
    val uploadProgress: MutableIntState,
    val photoTakenAt: MutableLongState,
    val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    val saving: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val uploadError: MutableState<String?>,
    val solution: MutableState<String>,
    val dosage: MutableState<String>,
    val waterVolume: MutableState<String>,
    val applicationMethod: MutableState<String>,
    val applicationMethodVersion: MutableIntState,
    val showCustomApplicationMethod: MutableState<Boolean>,
    val safetyInterval: MutableState<String>,
    val products: List<Product>,
    val selectedProducts: MutableState<Set<String>>,
    val followUpAt: MutableState<Long?>,
) : Function1<LazyListScope, Unit> {
    // Items are added in display order and without keys, so each one is identified by its
    // position. Inserting or reordering items shifts the identity of every item after it.
    override fun invoke(input: LazyListScope) {
        val lazyListScope: LazyListScope = input
        // Prebuilt content that takes no state. It is placed before the customer section.
        lazyListScope.item(
            content = `ComposableSingletons$AgriServiceScreensKt`.INSTANCE.`getLambda_39$app_release`()
        )
        lazyListScope.item {
            // selectedCustomer is the same holder later handed to ItemPhotos, so choosing a
            // customer here is visible to the photo section.
            ItemCustomerPicker(customerMenu, selectedCustomer, customers)
        }
        lazyListScope.item {
            ItemCrop(crop)
        }
        lazyListScope.item {
            // field is shared with ItemPhotos, which receives this same holder.
            ItemAreaField(area, field)
        }
        lazyListScope.item {
            ItemStage(stage)
        }
        lazyListScope.item {
            ItemVariety(seedVarieties, variety)
        }
        lazyListScope.item {
            ItemOperator(operatorName)
        }
        // A second stateless prebuilt item, placed before the issue section.
        lazyListScope.item(
            content = `ComposableSingletons$AgriServiceScreensKt`.INSTANCE.`getLambda_42$app_release`()
        )
        lazyListScope.item {
            ItemIssue(issue)
        }
        lazyListScope.item {
            ItemDescription(description)
        }
        lazyListScope.item {
            ItemSeverity(severity)
        }
        lazyListScope.item {
            // affectedPercent is an integer state, unlike the string holders used by the
            // neighbouring sections.
            ItemAffectedPercent(affectedPercent)
        }
        lazyListScope.item {
            ItemDiagnosis(diagnosis)
        }
        lazyListScope.item {
            ItemDiagnosisBasis(diagnosisBasis)
        }
        lazyListScope.item {
            // Gets the widest set of inputs: the photo list, progress, timestamp, the picker
            // launcher, the saving flag, the coroutine scope, the context and the error holder,
            // plus field and selectedCustomer.
            ItemPhotos(
                images, uploadProgress, field, selectedCustomer, photoTakenAt, imagePicker, saving, scope, context, uploadError
            )
        }
        // A third stateless prebuilt item, placed before the solution section.
        lazyListScope.item(
            content = `ComposableSingletons$AgriServiceScreensKt`.INSTANCE.`getLambda_43$app_release`()
        )
        lazyListScope.item {
            ItemSolution(solution)
        }
        lazyListScope.item {
            ItemDosage(dosage, waterVolume)
        }
        lazyListScope.item {
            // applicationMethod travels together with its version counter and the custom-method
            // flag, so all three reach the same section.
            ItemApplicationMethod(
                applicationMethod, applicationMethodVersion, context, showCustomApplicationMethod, safetyInterval
            )
        }
        lazyListScope.item {
            // selectedProducts is a Set, so choosing a product twice cannot record it twice.
            ItemProducts(products, selectedProducts)
        }
        lazyListScope.item {
            // followUpAt holds a nullable Long, so this section must cope with there being no
            // value.
            ItemFollowUp(followUpAt)
        }
    }
}
