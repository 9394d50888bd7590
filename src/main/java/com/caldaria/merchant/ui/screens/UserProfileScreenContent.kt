/*
 * Builds the profile-editing screen: a gradient header with an icon button, a title and a save
 * button, above a scrollable column holding the edit form and the shop-name card. All screen state
 * arrives as MutableState holders owned by the caller. Reading their values during composition
 * makes the screen recompose when they change. Saving is handed to SaveShopNameAction, which gets
 * the coroutine scope, the repositories and every state holder it may read or update. The
 * dialogVisible flag controls both animated sections at once.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

/**
 * 编辑个人资料页面内容
 */
class UserProfileScreenContent(
    private val colors: AppColors,
    private val showEditDialog: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val canRenameShop: MutableState<Boolean>,
    private val editShopName: MutableState<String>,
    private val scope: CoroutineScope,
    private val saveError: MutableState<String>,
    private val authRepository: AuthRepository,
    private val shopRepository: ShopRepository,
    private val context: Context,
    private val shopId: MutableState<String>,
    private val shopName: MutableState<String>,
    private val shopNameFromDb: MutableState<String>,
    private val currentMember: MutableState<ShopMember?>,
    private val shopMemberRepository: ShopMemberRepository,
    private val editRealName: MutableState<String>,
    private val editPhone: MutableState<String>,
    private val realName: MutableState<String>,
    private val phone: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
    private val position: MutableState<String>
) {
    /**
     * Draws a fixed header with a scroll area below it. The scroll area has weight(1f), so it
     * fills whatever height the header leaves.
     */
    @Composable
    fun Content() {
        // Top and start alignment keep the header pinned to the top edge.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(colors.gradientStart, colors.gradientEnd)
                        )
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // The 8dp horizontal padding applies to the icon button, the title and the save
                // button alike.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // remember keeps the IconClickAction built on first composition, so it keeps
                    // the showEditDialog holder it got then. The icon is disabled while
                    // saving.value is true, so it cannot be clicked during a save.
                    IconButton(onClick = remember { IconClickAction(showEditDialog) }, enabled = !saving.value) { IconContent() }
                    // weight(1f) lets the title take the free width, which pushes the save button
                    // to the row's end.
                    Text(text = stringResource(R.string.profile_edit_title), modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)

                    // 保存按钮 - 保存中或加载中禁用，可改店名时还需店名非空
                    val saveButtonEnabled = !saving.value && !isLoading.value && (
                        !canRenameShop.value || !editShopName.value.isBlank()
                    )

                    // Example for the enabled check: with saving and isLoading false,
                    // canRenameShop true and editShopName "  ", isBlank is true and the button is
                    // disabled. If canRenameShop is false, the name is not checked. The action is
                    // rebuilt on each recomposition and gets the holders themselves, so it can
                    // read current values at click time.
                    Button(
                        onClick = SaveShopNameAction(scope, saving, saveError, authRepository, shopRepository, context, shopId, canRenameShop, editShopName, shopName, shopNameFromDb, currentMember, shopMemberRepository, editRealName, editPhone, realName, phone, showEditDialog),
                        enabled = saveButtonEnabled,
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.2f)),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        // The button's content is only the label.
                        ButtonLabel()
                    }
                }
            }

            // 独立可滚动区域，填满剩余空间
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // Only enter transitions are given here, so hiding uses AnimatedVisibility's
                // default exit. SlideDown() gives the starting offset for the slide.
                AnimatedVisibility(
                    visible = dialogVisible.value,
                    enter = fadeIn(animationSpec = tween(300, delayMillis = 0)) +
                        slideInVertically(animationSpec = tween(300, delayMillis = 0)) { SlideDown() }
                ) {
                    // The form gets the same holders the save action reads, so text typed here is
                    // what gets saved. Its saveError is the holder the save action writes to.
                    EditFormContent(
                        colors = colors,
                        editRealName = editRealName,
                        saving = saving,
                        editPhone = editPhone,
                        canRenameShop = canRenameShop,
                        editShopName = editShopName,
                        saveError = saveError
                    )
                }
                // Gap between the form and the shop card, whether or not they are visible.
                Spacer(modifier = Modifier.height(16.dp))
                // The 100ms delay staggers this card behind the form. The form animates over
                // 0–300ms and the card over 100–400ms. position is passed to the card along with
                // the name and rename flag.
                AnimatedVisibility(
                    visible = dialogVisible.value,
                    enter = fadeIn(animationSpec = tween(300, delayMillis = 100)) +
                        slideInVertically(animationSpec = tween(300, delayMillis = 100)) { SlideDown() }
                ) {
                    // 店铺名称卡片
                    ShopNameSection(colors, canRenameShop, shopName, position)
                }
                // Bottom space so the last card is not flush with the end of the scroll area.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
