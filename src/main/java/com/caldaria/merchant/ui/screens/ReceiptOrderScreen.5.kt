package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

// Card with the picked receipt image (or a scan placeholder when none is picked),
// two status lines, and either a progress spinner or a button to choose an image.
@Composable
private fun ReceiptImageCard(
    imageUri: Uri?,
    isRecognizing: Boolean,
    onChooseImage: () -> Unit,
    onPreviewImage: () -> Unit,
    colors: com.caldaria.merchant.ui.theme.AppColors
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Before an image is picked the whole thumbnail opens the chooser. Afterwards a tap on
            // it previews the image, and replacing it goes through the trailing button.
            if (imageUri == null) {
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surfaceBackground)
                        .clickable(onClick = onChooseImage),
                    contentAlignment = Alignment.Center
                ) {
                    // Color.Unspecified draws the drawable in its own colors instead of tinting it
                    // with the content color.
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_scan),
                        contentDescription = null,
                        modifier = Modifier.size(42.dp),
                        tint = Color.Unspecified
                    )
                }
            } else {
                // This uses the same 76dp rounded square as the placeholder, so the row keeps its
                // layout once an image arrives. Crop fills the square and trims any overflow.
                AsyncImage(
                    model = imageUri,
                    contentDescription = appString(R.string.auto_l10n_a2ed78ce3bc9),
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(onClick = onPreviewImage),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(Modifier.width(12.dp))

            // Weight 1f gives the text the leftover width, which keeps the spinner or button
            // pinned to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (imageUri == null) appString(R.string.auto_l10n_2f76e5237fbf) else appString(R.string.auto_l10n_6b30ff2566b3),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                // This line depends only on isRecognizing. The title above depends only on whether
                // an image is picked.
                Text(
                    text = if (isRecognizing) appString(R.string.auto_l10n_cbf9fe6c83c5) else appString(R.string.auto_l10n_15776efb3b95),
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }

            // The spinner takes the trailing button's place, so the button can't start another
            // pick while recognition runs.
            if (isRecognizing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp
                )
            } else {
                IconButton(onClick = onChooseImage) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_scan),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                }
            }
        }
    }
}
