/*
 * Renders a feedback form and sends it: the user picks one of four categories, writes up to 500
 * characters, attaches up to three images and may add contact details. All form values live in
 * remembered Compose state inside FeedbackScreen, and the helper composables CategoryChip and
 * Section only draw what they are given and report clicks back. Pressing submit launches a
 * coroutine that uploads the chosen images one at a time through ImageUploadRepository. It then
 * passes the URLs that uploaded, together with the category id, text and contact, to
 * FeedbackRepository.submitFeedback. A success opens a dialog that pops the back stack when
 * closed; a failure shows a Toast and leaves the form filled in.
 */
package com.caldaria.merchant.ui.screens.settings

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.repository.FeedbackRepository
import com.caldaria.merchant.data.repository.ImageUploadRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for the TopAppBar and TopAppBarDefaults calls below, which Material3 marks
 * as experimental. navController is nullable so the screen can be shown without navigation; every
 * back action then does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(navController: NavController? = null) {
    // Each colour below is chosen once per recomposition from LocalIsDarkTheme, so a theme switch
    // recolours the whole screen on the next recomposition without extra state.
    val isDark = LocalIsDarkTheme.current
    val accent = if (isDark) Color(0xFF50CFC4) else Color(0xFF11A79D)
    val accentStrong = if (isDark) Color(0xFF0B716B) else Color(0xFF075B57)
    val appBg = if (isDark) Color(0xFF071816) else Color(0xFFF4FBF8)
    val cardBg = if (isDark) Color(0xFF0D2623) else Color.White
    val dividerColor = if (isDark) Color.White.copy(alpha = 0.08f) else Color(0xFFD8EBE6)
    val inputBg = if (isDark) Color(0xFF12312D) else Color(0xFFF0F8F5)
    val textColor = if (isDark) Color(0xFFE9FFFB) else Color(0xFF163D3A)
    val mutedTextColor = if (isDark) Color(0xFFA4C3BE) else Color(0xFF66837F)
    val hintColor = if (isDark) Color(0xFF789892) else Color(0xFF8AA59F)
    // The context is needed both for the Toast messages and by uploadImage, which takes a Context
    // along with each Uri.
    val context = LocalContext.current
    // This scope belongs to the composition, so leaving the screen cancels a submission still in
    // flight, including any upload not yet finished.
    val coroutineScope = rememberCoroutineScope()
    // remember keeps one instance of each repository across recompositions, so typing in a field
    // does not build new repositories.
    val feedbackRepository = remember { FeedbackRepository() }
    val imageUploadRepository = remember { ImageUploadRepository() }

    // The starting value must equal the id of one of the categories below, or no chip shows as
    // selected; it matches the first entry.
    var selectedCategory by remember { mutableStateOf("suggestion") }
    var content by remember { mutableStateOf("") }
    var contactInfo by remember { mutableStateOf("") }
    // isSubmitting disables the submit button and swaps its label for a spinner; isUploadingImages
    // only picks which label the spinner shows while submitting.
    var isSubmitting by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    var selectedImages by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var isUploadingImages by remember { mutableStateOf(false) }

    // GetMultipleContents lets the user choose several items of the given MIME type in one picker
    // session and returns their Uris, possibly an empty list when cancelled.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris ->
            if (uris.isNotEmpty()) {
                // Keep at most three images
                selectedImages = (selectedImages + uris).take(3)
            }
        }
    )

    // The order of this list fixes the layout: the first two entries fill the top row and the rest
    // the bottom row. Each id is what gets sent as feedbackType.
    val categories = listOf(
        FeedbackCategory("suggestion", "功能建议", com.caldaria.merchant.R.drawable.heji_utility_favorite),
        FeedbackCategory("bug", "问题反馈", R.drawable.heji_utility_warning),
        FeedbackCategory("complaint", "服务体验", R.drawable.heji_utility_message),
        FeedbackCategory("other", "其他", R.drawable.heji_settings_feedback)
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBg)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The top bar sits in its own Surface above the scrolling column, so it stays fixed
            // while the form scrolls under it.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = cardBg
            ) {
                Column {
                    TopAppBar(
                        title = { Text(com.caldaria.merchant.utils.appString(R.string.auto_l10n_2e8de9353083), color = textColor) },
                        navigationIcon = {
                            IconButton(onClick = { navController?.popBackStack() }) {
                                Icon(Icons.Default.ArrowBack, contentDescription = null)
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = cardBg,
                            navigationIconContentColor = textColor,
                            titleContentColor = textColor
                        )
                    )
                    Divider(thickness = 0.5.dp, color = dividerColor)
                }
            }

            // Only this inner column scrolls; the 28 dp spacing separates the header and each
            // Section.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_2e8de9353083),
                        color = textColor,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.sp
                    )
                    Text(
                        text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_1425469d9645),
                        color = mutedTextColor,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                }

                Section(
                    title = stringResource(R.string.fb_type),
                    subtitle = null,
                    titleColor = textColor,
                    subtitleColor = mutedTextColor
                ) {
                    // weight(1f) on each chip splits the row width evenly between the two chips.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // take(2) and drop(2) split the four categories into two rows of two.
                        categories.take(2).forEach { category ->
                            CategoryChip(
                                name = category.name,
                                iconRes = category.iconRes,
                                isSelected = selectedCategory == category.id,
                                onClick = { selectedCategory = category.id },
                                modifier = Modifier.weight(1f),
                                accent = accent,
                                inputBg = inputBg,
                                mutedTextColor = mutedTextColor
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        categories.drop(2).forEach { category ->
                            CategoryChip(
                                name = category.name,
                                iconRes = category.iconRes,
                                isSelected = selectedCategory == category.id,
                                onClick = { selectedCategory = category.id },
                                modifier = Modifier.weight(1f),
                                accent = accent,
                                inputBg = inputBg,
                                mutedTextColor = mutedTextColor
                            )
                        }
                    }
                }

                Section(
                    title = stringResource(R.string.fb_content),
                    subtitle = null,
                    titleColor = textColor,
                    subtitleColor = mutedTextColor
                ) {
                    // The Box gives the rounded input background; the TextField's own containers
                    // and indicator lines are transparent so only this shape shows.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(inputBg)
                    ) {
                        TextField(
                            value = content,
                            onValueChange = { if (it.length <= 500) content = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(176.dp),
                            textStyle = TextStyle(color = textColor, fontSize = 15.sp, lineHeight = 22.sp),
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                disabledIndicatorColor = Color.Transparent,
                                cursorColor = accent
                            ),
                            placeholder = {
                                Text(
                                    text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_3b0cc509927b),
                                    color = hintColor,
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Start
                                )
                            }
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 2.dp, end = 2.dp, top = 8.dp, bottom = 0.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.fb_motivation),
                            color = mutedTextColor,
                            fontSize = 12.sp
                        )
                        // The counter shows the String length, which counts UTF-16 code units, so
                        // some emoji count as two.
                        Text(
                            text = "${content.length} / 500",
                            color = hintColor,
                            fontSize = 12.sp
                        )
                    }
                }

                Section(
                    title = com.caldaria.merchant.utils.appString(R.string.auto_l10n_d0fc4c5e10fb),
                    subtitle = com.caldaria.merchant.utils.appString(R.string.auto_l10n_cc1075d4643b),
                    titleColor = textColor,
                    subtitleColor = mutedTextColor
                ) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The add tile is only shown while fewer than three images are selected,
                        // which matches the take(3) cap in the picker callback.
                        if (selectedImages.size < 3) {
                            item {
                                Box(
                                    modifier = Modifier
                                        .size(82.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(inputBg)
                                        .clickable { imagePickerLauncher.launch("image/*") },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(
                                            painter = hejiPainter(com.caldaria.merchant.R.drawable.heji_utility_photo),
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp),
                                            tint = Color.Unspecified
                                        )
                                        Spacer(modifier = Modifier.height(8.dp))
                                        Text("添加", color = hintColor, fontSize = 11.sp)
                                    }
                                }
                            }
                        }

                        // Items have no stable key, so after a removal the remaining images are
                        // matched to slots by position.
                        itemsIndexed(selectedImages) { index, uri ->
                            Box(modifier = Modifier.size(82.dp)) {
                                AsyncImage(
                                    model = uri,
                                    contentDescription = com.caldaria.merchant.utils.appString(R.string.auto_l10n_002b27c60df2) + (index + 1),
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(12.dp)),
                                    contentScale = ContentScale.Crop
                                )
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(3.dp)
                                        .size(20.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.52f))
                                        .clickable {
                                            // Removal is by position, not by Uri, so if the same
                                            // Uri was picked twice only the tapped copy is
                                            // removed.
                                            selectedImages = selectedImages.filterIndexed { i, _ -> i != index }
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("×", color = Color.White, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }

                Section(
                    title = stringResource(R.string.fb_contact),
                    subtitle = com.caldaria.merchant.utils.appString(R.string.auto_l10n_924b8c1dd07b),
                    titleColor = textColor,
                    subtitleColor = mutedTextColor
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(inputBg)
                    ) {
                        // singleLine keeps the contact field to one line; the entered value is
                        // stored as typed.
                        TextField(
                            value = contactInfo,
                            onValueChange = { contactInfo = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = textColor, fontSize = 15.sp),
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                disabledIndicatorColor = Color.Transparent,
                                cursorColor = accent
                            ),
                            placeholder = {
                                Text(
                                    text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_6e58729e9a83),
                                    color = hintColor,
                                    fontSize = 15.sp
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    painter = hejiPainter(com.caldaria.merchant.R.drawable.heji_utility_message),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = Color.Unspecified
                                )
                            },
                            singleLine = true
                        )
                    }
                }

                // This spacer adds to the column's 28 dp spacing, giving the button a little more
                // room above it.
                Spacer(modifier = Modifier.height(4.dp))
                Button(
                    onClick = {
                        if (content.isBlank()) {
                            Toast.makeText(context, com.caldaria.merchant.utils.appString(R.string.auto_l10n_b8dcec0ffd0f), Toast.LENGTH_SHORT).show()
                            return@Button
                        }

                        isSubmitting = true
                        coroutineScope.launch {
                            // Only URLs from successful uploads go into this list, so submission
                            // continues with fewer images when some fail.
                            val imageUrls = mutableListOf<String>()
                            if (selectedImages.isNotEmpty()) {
                                // The uploading flag is set only when there are images, so the
                                // button label moves straight to the submitting text otherwise.
                                isUploadingImages = true
                                // Uploads run one after another in selection order. If three
                                // images are picked and the second fails, a Toast names image 2
                                // with the error message and imageUrls holds the first and third
                                // URLs.
                                selectedImages.forEachIndexed { index, uri ->
                                    imageUploadRepository.uploadImage(
                                        context = context,
                                        uri = uri,
                                        folder = "feedback"
                                    ).onSuccess { url ->
                                        imageUrls.add(url)
                                    }.onFailure { error ->
                                        Toast.makeText(
                                            context,
                                            com.caldaria.merchant.utils.appString(R.string.auto_l10n_002b27c60df2) + (index + 1) + com.caldaria.merchant.utils.appString(R.string.auto_l10n_c2b49140ad6b) + error.message,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                // Cleared after the loop, before submitFeedback, so the spinner
                                // label switches from the uploading text to the submitting text.
                                isUploadingImages = false
                            }

                            // contactInfo is sent as null when blank, so whitespace-only contact
                            // text is not submitted.
                            feedbackRepository.submitFeedback(
                                feedbackType = selectedCategory,
                                content = content,
                                contactInfo = contactInfo.takeIf { it.isNotBlank() },
                                imageUrls = imageUrls
                            ).onSuccess {
                                // Success only raises the dialog flag; the dialog drawn further
                                // down performs the navigation.
                                showSuccessDialog = true
                            }.onFailure { error ->
                                Toast.makeText(
                                    context,
                                    com.caldaria.merchant.utils.appString(R.string.auto_l10n_10b317833e44) + error.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            // Reached after either outcome of submitFeedback, so a failed submit
                            // re-enables the button with the form contents kept for another try.
                            isSubmitting = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !isSubmitting && content.isNotBlank(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accentStrong,
                        contentColor = Color.White,
                        disabledContainerColor = accentStrong.copy(alpha = 0.28f),
                        disabledContentColor = Color.White.copy(alpha = 0.8f)
                    ),
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 0.dp,
                        pressedElevation = 0.dp,
                        disabledElevation = 0.dp
                    )
                ) {
                    // While submitting, the spinner row replaces the icon and label; the text
                    // inside depends on whether uploads are still running.
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isUploadingImages) com.caldaria.merchant.utils.appString(R.string.auto_l10n_92e871437a9c) else com.caldaria.merchant.utils.appString(R.string.auto_l10n_a936f044c458),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        Icon(
                            painter = hejiPainter(com.caldaria.merchant.R.drawable.heji_utility_message),
                            contentDescription = null,
                            modifier = Modifier.size(25.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(7.dp))
                        Text(com.caldaria.merchant.utils.appString(R.string.auto_l10n_587d5249cb92), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // This note sits outside the button, centred below it at the end of the scrolling
                // column.
                Text(
                    text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_5cdde7784b95),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    color = hintColor,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // The dialog is drawn outside the Box so it overlays the whole screen; it stays up until
    // dismissed.
    if (showSuccessDialog) {
        AlertDialog(
            onDismissRequest = {
                showSuccessDialog = false
                navController?.popBackStack()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSuccessDialog = false
                        navController?.popBackStack()
                    }
                ) {
                    Text(com.caldaria.merchant.utils.appString(R.string.auto_l10n_3ba829b6c3e9), color = textColor, fontWeight = FontWeight.SemiBold)
                }
            },
            icon = {
                Icon(
                    painter = hejiPainter(com.caldaria.merchant.R.drawable.heji_settings_feedback),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color.Unspecified
                )
            },
            title = {
                Text(
                    text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_612157899b62),
                    color = textColor,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp
                )
            },
            text = {
                Text(
                    text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_2fd6899304b0),
                    color = mutedTextColor,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = cardBg
        )
    }
}

/**
 * Draws one category option: the selected chip gets the accent background with white semibold
 * text, others the input background with muted medium text. The icon keeps its own colours because
 * the tint is Color.Unspecified.
 */
@Composable
private fun CategoryChip(
    name: String,
    iconRes: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    accent: Color,
    inputBg: Color,
    mutedTextColor: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first so its weight applies before the fixed 44 dp height, the
    // clip and the click area.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) accent else inputBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = hejiPainter(iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(7.dp))
            Text(
                text = name,
                color = if (isSelected) Color.White else mutedTextColor,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}

/**
 * Lays out a titled block: a title row with an optional subtitle, then the caller's content in a
 * full-width Column. The content lambda runs in ColumnScope, so callers can stack several
 * children, as the category and content sections do.
 */
@Composable
private fun Section(
    title: String,
    subtitle: String? = null,
    titleColor: Color,
    subtitleColor: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The spacer and subtitle are added only when a subtitle is given, so a null subtitle
            // leaves the title alone in the row.
            if (subtitle != null) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = subtitle,
                    color = subtitleColor,
                    fontSize = 12.sp
                )
            }
        }
        // Content follows the title row, which already carries 12 dp bottom padding; the section
        // adds no spacing between its own children.
        content()
    }
}
