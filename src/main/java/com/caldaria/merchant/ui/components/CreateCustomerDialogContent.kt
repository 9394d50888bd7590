/*
 * Builds the full-screen create-customer form from state that the caller owns and passes in as
 * MutableState and State holders, so every child section reads and writes the caller's values
 * directly. A fixed gradient top bar holds a back button that calls onDismiss, the title, and a
 * save button whose click handler comes from createCustomerSaveAction. The same form, error and
 * dialog holders that the sections use are handed to that handler. Below the bar, three cards
 * (avatar, basic fields, VIP and tags) sit in a scrolling column and fade and slide in one after
 * another once isVisible turns true.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import kotlinx.coroutines.CoroutineScope

/**
 * 创建客户表单内容
 */
@Composable
internal fun CreateCustomerDialogContent(
    onDismiss: () -> Unit,
    scrollState: androidx.compose.foundation.ScrollState,
    scope: CoroutineScope,
    context: Context,
    subscriptionLimitChecker: SubscriptionLimitChecker,
    // 表单状态
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    idCardNumber: MutableState<String>,
    tags: MutableState<List<String>>,
    avatarUri: MutableState<Uri?>,
    vipLevel: MutableState<CustomerVipLevel>,
    // 错误状态
    nameError: MutableState<String?>,
    phoneError: MutableState<String?>,
    addressError: MutableState<String?>,
    // 弹窗状态
    showLimitDialog: MutableState<Boolean>,
    limitMessage: MutableState<String>,
    showImagePicker: MutableState<Boolean>,
    // 动画状态
    isVisible: MutableState<Boolean>,
    // 回调
    onCustomerCreated: (Customer) -> Unit,
    vipSettings: State<CustomerVipSettings>,
    presetTags: List<String>,
    avatarScale: State<Float>,
    // 颜色
    colors: AppColors,
    backgroundGray: Color,
    cardWhite: Color,
    primaryTeal: Color,
    textPrimary: Color,
    textSecondary: Color,
    textMuted: Color,
    accentOrange: Color,
    accentBlue: Color,
    accentPurple: Color,
    accentPink: Color,
    errorRed: Color
) {
// The outer column fills the dialog. The inner content column takes weight(1f), so only the area
// below the top bar scrolls and the bar stays in place.
Column(
modifier = Modifier
    .fillMaxSize(),
verticalArrangement = Arrangement.Top,
horizontalAlignment = Alignment.Start
) {
    // 顶部导航栏
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        colors.gradientEnd,
                        colors.gradientStart
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Left to right the row holds the back button, the title and the save button. The vertical
        // padding sets the bar's height, since the Box only wraps its content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Dismissing goes straight to the caller's onDismiss. No form state is cleared here.
            IconButton(onClick = onDismiss) {
                // A text arrow glyph serves as the back icon, drawn bold and white so it shows
                // against the gradient.
                Text(
                    text = "←", // ← 符
                    fontSize = 22.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }

            // weight(1f) makes the title take all the free width, which pushes the save button to
            // the right end of the bar.
            Text(
                text = stringResource(R.string.ccd_title),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )

            // 保存按钮
            val saveScale = animateFloatAsState(
                targetValue = if (name.value.isNotBlank() && phone.value.isNotBlank() && address.value.isNotBlank()) 1f else 0.95f,
                animationSpec = spring(dampingRatio = 0.6f),
                label = "saveScale"
            )

            // The handler gets the state holders themselves rather than their current values.
            // Anything it reads or writes therefore goes through the same state this screen
            // renders, including the error fields shown by FormFieldsSection. It is rebuilt on
            // each recomposition of this row.
            val onSave = createCustomerSaveAction(
                scope = scope,
                context = context,
                idCardNumber = idCardNumber,
                name = name,
                nameError = nameError,
                phone = phone,
                phoneError = phoneError,
                address = address,
                addressError = addressError,
                subscriptionLimitChecker = subscriptionLimitChecker,
                limitMessage = limitMessage,
                showLimitDialog = showLimitDialog,
                avatarUri = avatarUri,
                tags = tags,
                vipLevel = vipLevel,
                onCustomerCreated = onCustomerCreated
            )

            // onClick is always set, so the button stays clickable even when saveScale is 0.95f.
            // The scale only gives a visual hint: it springs to 1f once name, phone and address
            // are all non-blank. For example, if only the address is blank, the button stays
            // slightly shrunk. The container is white at alpha 0.2 so the gradient shows through.
            Button(
                    onClick = onSave,
                modifier = Modifier
                    .scale(saveScale.value)
                    .padding(end = 8.dp),
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.2f)
                )
            ) {
                // The label comes from the btn_save string resource. Its text colour is left to
                // the button's content colour.
                Text(
                    text = stringResource(R.string.btn_save),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // 主内容区域
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 头像选择区域
        AnimatedVisibility(
            visible = isVisible.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 400)) +
                    slideInVertically(
                        initialOffsetY = { 50 },
                        animationSpec = tween(durationMillis = 400)
                    )
        ) {
            // First card in the stagger, with no delay: it fades in and slides up from 50 px below
            // over 400 ms. The avatar holder and the image picker flag are passed through, so
            // picking an image updates the caller's avatarUri.
            AvatarSection(
                cardWhite = cardWhite,
                primaryTeal = primaryTeal,
                accentPurple = accentPurple,
                avatarUri = avatarUri,
                avatarScale = avatarScale,
                showImagePicker = showImagePicker
            )
        }

        // Fixed 16 dp gap between the avatar card and the form card.
        Spacer(modifier = Modifier.height(16.dp))

        // 基本信息表单
        AnimatedVisibility(
            visible = isVisible.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 400, delayMillis = 100)) +
                    slideInVertically(
                        initialOffsetY = { 50 },
                        animationSpec = tween(durationMillis = 400, delayMillis = 100)
                    )
        ) {
            // Second card, delayed 100 ms. It gets each text field's value holder together with
            // its error holder (the ID card number has no error holder). These are the same
            // nameError, phoneError and addressError objects passed to the save action.
            FormFieldsSection(
                cardWhite = cardWhite,
                textSecondary = textSecondary,
                accentBlue = accentBlue,
                colors = colors,
                errorRed = errorRed,
                primaryTeal = primaryTeal,
                accentPink = accentPink,
                textPrimary = textPrimary,
                name = name,
                nameError = nameError,
                textMuted = textMuted,
                phone = phone,
                phoneError = phoneError,
                idCardNumber = idCardNumber,
                address = address,
                addressError = addressError
            )
        }

        // Fixed 16 dp gap before the VIP card.
        Spacer(modifier = Modifier.height(16.dp))

        // VIP等级和标签
        AnimatedVisibility(
            visible = isVisible.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 400, delayMillis = 200)) +
                    slideInVertically(
                        initialOffsetY = { 50 },
                        animationSpec = tween(durationMillis = 400, delayMillis = 200)
                    )
        ) {
            // Third card, delayed 200 ms. When isVisible flips, the cards start at 0, 100 and 200
            // ms and finish at 400, 500 and 600 ms. The card reads the level options from
            // vipSettings and writes the chosen level and tags into the vipLevel and tags holders.
            VipSection(
                cardWhite = cardWhite,
                primaryTeal = primaryTeal,
                accentPurple = accentPurple,
                accentBlue = accentBlue,
                accentPink = accentPink,
                accentOrange = accentOrange,
                textPrimary = textPrimary,
                textMuted = textMuted,
                vipSettings = vipSettings,
                vipLevel = vipLevel,
                presetTags = presetTags,
                backgroundGray = backgroundGray,
                textSecondary = textSecondary,
                tags = tags
            )
        }

        // Extra 32 dp at the bottom so the last card is not flush with the screen edge when
        // scrolled to the end.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
}
