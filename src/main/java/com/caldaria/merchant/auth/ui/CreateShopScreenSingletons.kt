/*
 * Holds four composable lambdas used as slot content for the shop-creation screen: a bold spaced
 * heading, a back-arrow icon, a white storefront icon and a small white "required" label. Each is
 * a stored field, so every read returns the same lambda instance until it is reassigned. The texts
 * come from string resources through appString.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/* Composable lambdas shared by CreateShopScreen */
internal object CreateShopScreenSingletons {
    /**
     * Declared var, so assigning a new lambda here changes what every later read renders; the
     * heading uses 18sp bold text with 2sp letter spacing.
     */
    var lambda1: @Composable () -> Unit =
                                    {
                                        Text(
                                            appString(R.string.auto_l10n_3f9fb39d0973),
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold,
                                            letterSpacing = 2.sp,
                                        )
                                    }

    /**
     * The back arrow has a contentDescription so accessibility services can announce it, and it is
     * tinted TealPrimary rather than white like the storefront icon.
     */
    var lambda2: @Composable () -> Unit =
                                {
                                    Icon(
                                        imageVector = Icons.Default.ArrowBack,
                                        contentDescription = "返回",
                                        tint = TealPrimary,
                                    )
                                }

    /**
     * A null contentDescription makes accessibility services skip this storefront icon; the 11dp
     * padding shrinks the drawn glyph inside whatever size its container gives it.
     */
    var lambda3: @Composable () -> Unit =
                                    {
                                        Icon(
                                            Icons.Outlined.Storefront,
                                            contentDescription = null,
                                            modifier = Modifier.padding(11.dp),
                                            tint = Color.White,
                                        )
                                    }

    /**
     * The 9dp horizontal and 5dp vertical padding give the white 11sp label room inside a badge;
     * Text draws no background, so any color behind it comes from the caller.
     */
    var lambda4: @Composable () -> Unit =
                                            {
                                                Text(
                                                    appString(R.string.required),
                                                    modifier =
                                                        Modifier.padding(
                                                            horizontal = 9.dp,
                                                            vertical = 5.dp,
                                                        ),
                                                    color = Color.White,
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold,
                                                )
                                            }

}
