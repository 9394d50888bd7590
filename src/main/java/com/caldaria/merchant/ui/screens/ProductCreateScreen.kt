/*
 * Builds the create-product form. A picture taken or picked is copied into app storage, an AI
 * recognition run fills form fields from it, and three cards plus a description field edit the
 * rest. Fields that recognition writes are kept as MutableState objects, so they can be handed to
 * runProductImageRecognition and written after it suspends; most others use delegated properties.
 * Saving goes through AddButtonAction, whose callback writes every remaining field with
 * ProductRepository.updateProduct and then leaves the screen. The limit, image picker and custom
 * spec dialogs are drawn after the Scaffold, and each is gated by its own flag.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.PesticideCatalogCandidate
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.SeedSubcategoryManager
import com.caldaria.merchant.data.repository.SpecificationManager
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.ui.components.AddButtonAction
import com.caldaria.merchant.ui.components.SubscriptionLimitDialog
import com.caldaria.merchant.ui.components.product.CustomSpecDialog
import com.caldaria.merchant.ui.components.product.ImagePickerDialog
import com.caldaria.merchant.ui.components.product.ProductBasicInfoCard
import com.caldaria.merchant.ui.components.product.ProductPricingCard
import com.caldaria.merchant.ui.components.product.ProductSpecCard
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import com.caldaria.merchant.utils.localizedDisplayName
import kotlinx.coroutines.launch

// 新增商品：商品图片 + AI 识别，基本信息 / 规格库存 / 价格三张卡片
@Composable
fun ProductCreateScreen(navController: NavController) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Tied to this screen's composition, so leaving the screen cancels a running recognition and
    // anything AddButtonAction launches on this scope.
    val scope = rememberCoroutineScope()

    // 品类显示名 → 品类；识别与规格卡片都按显示名选择
    val categoryMap = remember { ProductCategory.values().associateBy { it.localizedDisplayName() } }
    // Options follow enum declaration order, and the first one is the starting selection.
    val categoryOptions = remember { categoryMap.keys.toList() }
    // Recomputed on each composition and passed to recognition alongside categoryMap.
    val labelPesticide = ProductCategory.PESTICIDE.localizedDisplayName()
    // Appended as the last option of every spec list. At save, a selectedSpec equal to this label
    // means the text in customSpecInput is used instead.
    val customSpecLabel = "自定义"

    // 识别会写入的表单状态
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    val name = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf(categoryOptions.first()) }
    // Kept in step with selectedCategory: a manual change sets it with indexOf, and recognition
    // receives both holders.
    val categoryIndex = remember { mutableStateOf(0) }
    val selectedSpec = remember { mutableStateOf("") }
    val customSpecInput = remember { mutableStateOf("") }
    val nutrientN = remember { mutableStateOf("") }
    val nutrientP = remember { mutableStateOf("") }
    val nutrientK = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Bumping this counter reads SeedSubcategoryManager.getAll() again through the remember key on
    // the seed options. Recognition receives it, so recognition can force that re-read.
    val seedSubcategoryVersion = remember { mutableIntStateOf(0) }
    val seedSubcategory = remember { mutableStateOf("") }
    val weight = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }
    val registrationNumber = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("袋") }
    val catalogCandidates = remember { mutableStateOf<List<PesticideCatalogCandidate>>(emptyList()) }
    val recognitionError = remember { mutableStateOf<String?>(null) }
    val isRecognizing = remember { mutableStateOf(false) }

    // 其余表单状态
    val price = remember { mutableStateOf("") }
    // Starts as "0" rather than empty.
    val stock = remember { mutableStateOf("0") }
    // From here on, most fields are delegated properties because only this function reads and
    // writes them; none of them is handed to recognition.
    var lowStockThreshold by remember { mutableStateOf("") }
    var criticalStockThreshold by remember { mutableStateOf("") }
    var pesticideSubcategory by remember { mutableStateOf<PesticideSubcategory?>(null) }
    var growthCycle by remember { mutableStateOf("") }
    var accumulatedTemperature by remember { mutableStateOf("") }
    var packageSpecification by remember { mutableStateOf("") }
    // Open flags for the category, spec and subcategory dropdowns inside ProductSpecCard.
    var expandedCategory by remember { mutableStateOf(false) }
    var expandedSpec by remember { mutableStateOf(false) }
    var pesticideSubcategoryExpanded by remember { mutableStateOf(false) }
    var seedSubcategoryExpanded by remember { mutableStateOf(false) }
    var showImagePicker by remember { mutableStateOf(false) }
    // Remembered so one checker and one repository serve the whole screen.
    val limitChecker = remember { SubscriptionLimitChecker(SubscriptionRepository()) }
    // Both holders are passed to AddButtonAction so it can set them, and the dialog at the bottom
    // reads them.
    val limitMessage = remember { mutableStateOf("") }
    val showLimitDialog = remember { mutableStateOf(false) }
    var showCustomSpecDialog by remember { mutableStateOf(false) }
    // Set by takePhoto before the camera opens, so the camera result callback knows which URI was
    // written.
    var tempPhotoUri by remember { mutableStateOf<Uri?>(null) }
    val priceFocusRequester = remember { FocusRequester() }

    // A selection not found in categoryMap falls back to OTHER.
    val currentCategory = categoryMap[selectedCategory.value] ?: ProductCategory.OTHER
    // Builds a fresh list on each call: the manager's specs for that category, with the custom
    // label last.
    fun specs(category: ProductCategory) = SpecificationManager.getSpecifications(category) + customSpecLabel

    // 选中的图片复制到应用自己的存储
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { FileUtils.saveImageToPermanentStorage(context, it) }?.let { imageUri.value = it }
    }
    // On cancel ok is false and nothing changes. On success the photo is copied from the temp URI.
    // As in the gallery callback, a null result from the copy leaves the previous image in place.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) tempPhotoUri?.let { FileUtils.saveImageToPermanentStorage(context, it) }?.let { imageUri.value = it }
    }
    // The temp URI is created first because TakePicture writes into the URI it is launched with.
    // If creation returns null, the camera never opens.
    val takePhoto = {
        tempPhotoUri = FileUtils.createImageTempFile(context, "product")
        tempPhotoUri?.let { cameraLauncher.launch(it) }
    }
    // If the permission is denied, nothing happens.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto()
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.primary)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaves without saving, and all form state is dropped with the screen.
                IconButton(onClick = { navController.popBackStack() }) { Text("←", color = Color.White) }
                Text(stringResource(R.string.add_product), color = Color.White, fontSize = 20.sp)
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(colors.pageBackground)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 商品图片：点击选择拍照或相册
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .background(colors.cardBackground, RoundedCornerShape(20.dp))
                    .clickable { showImagePicker = true },
                contentAlignment = Alignment.Center
            ) {
                // Copied to a local so the null check smart-casts.
                val uri = imageUri.value
                if (uri != null) {
                    // Crop fills the whole 160 dp box, trimming whatever overflows.
                    AsyncImage(model = uri, contentDescription = stringResource(R.string.product_image), contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Text(stringResource(R.string.product_image), color = colors.textTertiary)
                }
            }
            // AI 识别：有图片才可用，识别中不可重复点击
            Button(
                onClick = {
                    isRecognizing.value = true
                    recognitionError.value = null
                    scope.launch {
                        // The state holders, not their values, are passed so that results land
                        // straight in the form. The five spec lists are built at click time.
                        // isRecognizing was set before launching, and only
                        // runProductImageRecognition receives it afterwards, so the button stays
                        // disabled until that function clears it.
                        runProductImageRecognition(
                            context, categoryMap, labelPesticide, imageUri, name, categoryOptions, selectedCategory, categoryIndex,
                            specs(ProductCategory.FERTILIZER), specs(ProductCategory.SEED), specs(ProductCategory.PESTICIDE),
                            specs(ProductCategory.TOOL), specs(ProductCategory.OTHER), customSpecLabel, selectedSpec, customSpecInput,
                            nutrientN, nutrientP, nutrientK, description, seedSubcategoryVersion, seedSubcategory, weight, brand,
                            registrationNumber, unit, catalogCandidates, recognitionError, isRecognizing
                        )
                    }
                },
                enabled = imageUri.value != null && !isRecognizing.value,
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (isRecognizing.value) "识别中…" else "AI 识别")
            }
            // Shown only while recognitionError is non-null; each new run clears it first.
            recognitionError.value?.let { Text(it, color = colors.error, fontSize = 13.sp) }

            // Edits name, brand and unit. Unit also feeds the stock field in the spec card.
            ProductBasicInfoCard(
                name = name.value,
                onNameChange = { name.value = it },
                brand = brand.value,
                onBrandChange = { brand.value = it },
                unit = unit.value,
                onUnitChange = { unit.value = it },
                cardBorderColor = colors.divider
            )
            // Changing category clears selectedSpec because spec options differ per category, and
            // it syncs categoryIndex again. Seed subcategory is stored as a string, so empty
            // becomes null going into the card and null becomes empty coming back.
            ProductSpecCard(
                selectedCategory = selectedCategory.value,
                onCategoryChange = {
                    selectedCategory.value = it
                    categoryIndex.value = categoryOptions.indexOf(it)
                    selectedSpec.value = ""
                },
                categoryOptions = categoryOptions,
                expandedCategory = expandedCategory,
                onExpandedCategoryChange = { expandedCategory = it },
                categoryIconMap = emptyMap(),
                categoryMap = categoryMap,
                pesticideSubcategory = pesticideSubcategory,
                onPesticideSubcategoryChange = { pesticideSubcategory = it },
                pesticideSubcategoryExpanded = pesticideSubcategoryExpanded,
                onPesticideSubcategoryExpandedChange = { pesticideSubcategoryExpanded = it },
                seedSubcategory = seedSubcategory.value.ifEmpty { null },
                onSeedSubcategoryChange = { seedSubcategory.value = it.orEmpty() },
                seedSubcategoryOptions = remember(seedSubcategoryVersion.intValue) { SeedSubcategoryManager.getAll() },
                seedSubcategoryExpanded = seedSubcategoryExpanded,
                onSeedSubcategoryExpandedChange = { seedSubcategoryExpanded = it },
                onAddSeedSubcategory = {},
                stock = stock.value,
                onStockChange = { stock.value = it },
                unit = unit.value,
                lowStockThreshold = lowStockThreshold,
                onLowStockThresholdChange = { lowStockThreshold = it },
                criticalStockThreshold = criticalStockThreshold,
                onCriticalStockThresholdChange = { criticalStockThreshold = it },
                nutrientN = nutrientN.value,
                onNutrientNChange = { nutrientN.value = it },
                nutrientP = nutrientP.value,
                onNutrientPChange = { nutrientP.value = it },
                nutrientK = nutrientK.value,
                onNutrientKChange = { nutrientK.value = it },
                growthCycle = growthCycle,
                onGrowthCycleChange = { growthCycle = it },
                accumulatedTemperature = accumulatedTemperature,
                onAccumulatedTemperatureChange = { accumulatedTemperature = it },
                weight = weight.value,
                onWeightChange = { weight.value = it },
                selectedSpec = selectedSpec.value,
                onSpecChange = { selectedSpec.value = it },
                specOptions = specs(currentCategory),
                expandedSpec = expandedSpec,
                onExpandedSpecChange = { expandedSpec = it },
                customSpecLabel = customSpecLabel,
                customSpecInput = customSpecInput.value,
                onShowCustomSpecDialog = { showCustomSpecDialog = true },
                onManageSpecifications = {},
                packageSpecification = packageSpecification,
                onPackageSpecificationChange = { packageSpecification = it.orEmpty() },
                packageSpecOptions = SpecificationManager.getAllPackageSpecifications(),
                onShowCustomPackageSpecDialog = {},
                onManagePackageSpecifications = {},
                cardBorderColor = colors.divider,
                currentCategory = currentCategory
            )
            ProductPricingCard(
                price = price.value,
                onPriceChange = { price.value = it },
                costPrice = "",
                onCostPriceChange = {},
                cardBorderColor = colors.divider,
                priceFocusRequester = priceFocusRequester
            )
            // The description is saved only in the update step after creation.
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                placeholder = { AddProductDescriptionText(colors) },
                modifier = Modifier.fillMaxWidth()
            )
            // AddButtonAction checks name, price, stock and unit, then the plan's limit, and creates the product;
            // the rest of the form is saved onto it.
            Button(
                onClick = AddButtonAction(
                    context, scope, name, price, stock, unit, limitChecker, limitMessage, showLimitDialog, mutableStateOf(currentCategory)
                ) { created ->
                    val nutrients = listOf(nutrientN.value, nutrientP.value, nutrientK.value)
                    // Runs only when AddButtonAction hands back the created product, and reads
                    // every state at that moment. For example, N, P, K of 15, empty, 15 give
                    // "15--15", and all blank gives null. A custom spec uses customSpecInput, and
                    // "自定义: 5kg" becomes "5kg". Unparsable thresholds become 10 and 3.
                    // Subcategories are kept only for their own category. If created.updatedAt
                    // were 1000 and the clock read 900, updatedAt becomes 1001.
                    ProductRepository.updateProduct(created.copy(
                        description = description.value,
                        pesticideSubcategory = pesticideSubcategory.takeIf { currentCategory == ProductCategory.PESTICIDE },
                        seedSubcategory = seedSubcategory.value.ifBlank { null }.takeIf { currentCategory == ProductCategory.SEED },
                        imageUri = imageUri.value?.toString(),
                        specification = (if (selectedSpec.value == customSpecLabel) customSpecInput.value else selectedSpec.value.removePrefix("自定义: ")).ifBlank { null },
                        weight = weight.value.toDoubleOrNull(),
                        nutrientContent = nutrients.joinToString("-").takeIf { nutrients.any(String::isNotBlank) },
                        growthCycle = growthCycle.ifBlank { null },
                        accumulatedTemperature = accumulatedTemperature.ifBlank { null },
                        brand = brand.value.ifBlank { null },
                        registrationNumber = registrationNumber.value.ifBlank { null },
                        lowStockThreshold = lowStockThreshold.toIntOrNull() ?: 10,
                        criticalStockThreshold = criticalStockThreshold.toIntOrNull() ?: 3,
                        userId = MerchantApplication.currentUserId,
                        // Newer than the created copy, so its sync's write-back does not undo this save.
                        updatedAt = maxOf(System.currentTimeMillis(), created.updatedAt + 1)
                    ))
                    // Leaves right after the updated copy is handed to the repository.
                    navController.popBackStack()
                },
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }

    // Upgrade hides the dialog before navigating to the subscription route, so the dialog does not
    // reappear when the user comes back.
    if (showLimitDialog.value) {
        SubscriptionLimitDialog(
            message = limitMessage.value,
            onDismiss = { showLimitDialog.value = false },
            onUpgrade = {
                showLimitDialog.value = false
                navController.navigate("subscription")
            }
        )
    }

    // Taking a photo checks the camera permission first and only asks for it when it is missing.
    // Deleting only clears imageUri.
    if (showImagePicker) {
        ImagePickerDialog(
            onDismiss = { showImagePicker = false },
            onTakePhoto = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
                else cameraPermission.launch(Manifest.permission.CAMERA)
            },
            onPickFromGallery = { galleryLauncher.launch("image/*") },
            onDeleteImage = { imageUri.value = null },
            hasImage = imageUri.value != null
        )
    }
    // Confirm selects the custom label so that saving takes customSpecInput. Dismiss keeps the
    // typed text but leaves the selection unchanged.
    if (showCustomSpecDialog) {
        CustomSpecDialog(
            customSpecInput = customSpecInput.value,
            onCustomSpecInputChange = { customSpecInput.value = it },
            onConfirm = {
                selectedSpec.value = customSpecLabel
                showCustomSpecDialog = false
            },
            onDismiss = { showCustomSpecDialog = false }
        )
    }
}
