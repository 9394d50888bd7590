/*
 * Converts products and customers between domain models and their local storage entities, in both
 * directions. Each entity's scopeKey comes from syncOutboxScopeKey(shopId, userId) when writing,
 * and is not read back into the model. List fields are stored as JSON array text through JSONArray
 * and parsed back with toStringList. Enum fields are stored by constant name and parsed leniently,
 * so bad stored values never make a read throw. deletedProductIdEntity builds a deletion record
 * whose scope key is derived the same way as the product's.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import org.json.JSONArray

/**
 * category and pesticideSubcategory are saved by enum name, and activeIngredients becomes JSON
 * array text. The mapping is not an exact round trip: blank or "null" ingredient strings are
 * dropped when read back.
 */
fun Product.toLocalEntity(): ProductEntity = ProductEntity(
    scopeKey = syncOutboxScopeKey(shopId = shopId, userId = userId),
    productId = id,
    name = name,
    description = description,
    price = price,
    unit = unit,
    category = category.name,
    pesticideSubcategory = pesticideSubcategory?.name,
    seedSubcategory = seedSubcategory,
    stock = stock,
    orderStock = orderStock,
    imageUrl = imageUrl,
    imageUri = imageUri,
    isPopular = isPopular,
    productCode = productCode,
    specification = specification,
    weight = weight,
    costPrice = costPrice,
    nutrientContent = nutrientContent,
    growthCycle = growthCycle,
    accumulatedTemperature = accumulatedTemperature,
    brand = brand,
    registrationNumber = registrationNumber,
    registrant = registrant,
    manufacturer = manufacturer,
    productionLicenseNumber = productionLicenseNumber,
    applicationScope = applicationScope,
    salesStatus = salesStatus,
    baseUnit = baseUnit,
    outerUnit = outerUnit,
    unitsPerOuterPackage = unitsPerOuterPackage,
    pricePending = pricePending,
    sourceSystem = sourceSystem,
    importBatchId = importBatchId,
    activeIngredientsJson = JSONArray(activeIngredients).toString(),
    totalContent = totalContent,
    formulation = formulation,
    toxicity = toxicity,
    catalogProductId = catalogProductId,
    catalogVerifiedAt = catalogVerifiedAt,
    lowStockThreshold = lowStockThreshold,
    criticalStockThreshold = criticalStockThreshold,
    shopId = shopId,
    userId = userId,
    updatedAt = updatedAt,
    stockUpdatedAt = stockUpdatedAt,
    isDeleted = isDeleted
)

/**
 * An unknown stored category name maps to OTHER, while an unknown pesticideSubcategory maps to
 * null. In both cases a stored row whose name no longer matches any constant still loads instead
 * of throwing.
 */
fun ProductEntity.toModel(): Product = Product(
    id = productId,
    name = name,
    description = description,
    price = price,
    unit = unit,
    category = category.enumOrDefault(ProductCategory.OTHER),
    pesticideSubcategory = pesticideSubcategory?.let { runCatching { PesticideSubcategory.valueOf(it) }.getOrNull() },
    seedSubcategory = seedSubcategory,
    stock = stock,
    orderStock = orderStock,
    imageUrl = imageUrl,
    imageUri = imageUri,
    isPopular = isPopular,
    productCode = productCode,
    specification = specification,
    weight = weight,
    costPrice = costPrice,
    nutrientContent = nutrientContent,
    growthCycle = growthCycle,
    accumulatedTemperature = accumulatedTemperature,
    brand = brand,
    registrationNumber = registrationNumber,
    registrant = registrant,
    manufacturer = manufacturer,
    productionLicenseNumber = productionLicenseNumber,
    applicationScope = applicationScope,
    salesStatus = salesStatus,
    baseUnit = baseUnit,
    outerUnit = outerUnit,
    unitsPerOuterPackage = unitsPerOuterPackage,
    pricePending = pricePending,
    sourceSystem = sourceSystem,
    importBatchId = importBatchId,
    activeIngredients = activeIngredientsJson.toStringList(),
    totalContent = totalContent,
    formulation = formulation,
    toxicity = toxicity,
    catalogProductId = catalogProductId,
    catalogVerifiedAt = catalogVerifiedAt,
    lowStockThreshold = lowStockThreshold,
    criticalStockThreshold = criticalStockThreshold,
    shopId = shopId,
    userId = userId,
    updatedAt = updatedAt,
    stockUpdatedAt = stockUpdatedAt,
    isDeleted = isDeleted
)

/**
 * orderIds and tags are each written as JSON array text; type and the other scalar fields are
 * copied unchanged.
 */
fun Customer.toLocalEntity(): CustomerEntity = CustomerEntity(
    scopeKey = syncOutboxScopeKey(shopId = shopId, userId = userId),
    customerId = id,
    name = name,
    phone = phone,
    address = address,
    type = type,
    notes = notes,
    hasDebt = hasDebt,
    orderIdsJson = JSONArray(orderIds).toString(),
    avatarUrl = avatarUrl,
    tagsJson = JSONArray(tags).toString(),
    shopId = shopId,
    userId = userId,
    updatedAt = updatedAt,
    isDeleted = isDeleted,
    idCardNumber = idCardNumber
)

/**
 * A corrupt orderIdsJson or tagsJson only empties that list; the rest of the customer still loads.
 */
fun CustomerEntity.toModel(): Customer = Customer(
    id = customerId,
    name = name,
    phone = phone,
    address = address,
    type = type,
    notes = notes,
    hasDebt = hasDebt,
    orderIds = orderIdsJson.toStringList(),
    avatarUrl = avatarUrl,
    tags = tagsJson.toStringList(),
    shopId = shopId,
    userId = userId,
    updatedAt = updatedAt,
    isDeleted = isDeleted,
    idCardNumber = idCardNumber
)

/**
 * createdAt defaults to the wall-clock time at the call. Because the scope key uses the same
 * function as Product.toLocalEntity, it matches the key of that product's row for the same shop
 * and user.
 */
fun deletedProductIdEntity(
    productId: String,
    shopId: String?,
    userId: String?,
    createdAt: Long = System.currentTimeMillis()
): DeletedProductIdEntity = DeletedProductIdEntity(
    scopeKey = syncOutboxScopeKey(shopId = shopId, userId = userId),
    productId = productId,
    shopId = shopId,
    userId = userId,
    createdAt = createdAt
)

/**
 * enumValueOf throws for names that match no constant, and runCatching turns that into the
 * default. The match is case-sensitive, so "other" does not match OTHER.
 */
private inline fun <reified T : Enum<T>> String.enumOrDefault(default: T): T =
    runCatching { enumValueOf<T>(this) }.getOrDefault(default)

// Invalid JSON gives an empty list; blank and "null" entries are skipped.
private fun String.toStringList(): List<String> = runCatching {
    // Throws for text that is not a JSON array, such as "" or "{}". The outer runCatching then
    // returns an empty list.
    val array = JSONArray(this)
    buildList {
        for (index in 0 until array.length()) {
            // Non-string elements are converted to text, so [5] gives "5". For example, ["a", "",
            // null, "b"] yields [a, b].
            array.optString(index)
                .takeIf { it.isNotBlank() && it != "null" }
                ?.let(::add)
        }
    }
}.getOrDefault(emptyList())
