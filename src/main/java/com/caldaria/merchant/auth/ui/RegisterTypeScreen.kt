package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 注册类型选择：老板创建店铺，员工凭邀请码加入 */
@Composable
fun RegisterTypeScreen(
    onBack: () -> Unit,
    onNavigateOwnerRegister: () -> Unit,
    onNavigateStaffRegister: () -> Unit
) {
    SignInPage(title = "选择注册身份", onBack = onBack) {
        RegisterTypeCard("我是老板", "注册账号并创建自己的店铺", onNavigateOwnerRegister)
        Spacer(Modifier.height(16.dp))
        RegisterTypeCard("我是员工", "使用店铺邀请码申请加入，老板审批后即可使用", onNavigateStaffRegister)
    }
}

@Composable
private fun RegisterTypeCard(title: String, description: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(Modifier.padding(20.dp)) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = TealPrimary)
            Spacer(Modifier.height(6.dp))
            Text(description, fontSize = 13.sp, color = Color(0xFF6B7280))
        }
    }
}
