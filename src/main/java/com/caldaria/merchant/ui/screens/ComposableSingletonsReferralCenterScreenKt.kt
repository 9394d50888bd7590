/*
 * Holds the referral screen's fixed pieces of UI as top-level composable lambdas, so each is
 * created once and can be passed wherever a slot with the matching receiver is expected. Strings
 * are looked up through appString each time a lambda composes. Icons come from hejiPainter with a
 * Color.Unspecified tint, which draws them in their own colors. None of them keep state, so they
 * can be used in any order.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * Plain bold title text with no receiver, so it fits a slot typed as a bare composable.
 */
internal val lambda1: @Composable () -> Unit = { 
                Text(appString(R.string.referral), fontWeight = FontWeight.Bold)
            }

/**
 * Runs as lazy list item content, and its 22 sp bold text is larger than the other sized labels
 * here, which run from 13 to 15 sp.
 */
internal val lambda2: @Composable LazyItemScope.() -> Unit = { 
                            Text(
                                appString(R.string.auto_l10n_441c5935ffb9),
                                fontWeight = FontWeight.Bold,
                                fontSize = 22.sp
                            )
                        }

/**
 * A 16 dp vertical gap for a lazy list; lambda4 is identical, so changing one leaves the other as
 * it was.
 */
internal val lambda3: @Composable LazyItemScope.() -> Unit = { 
                            Spacer(Modifier.height(16.dp))
                        }

internal val lambda4: @Composable LazyItemScope.() -> Unit = { 
                            Spacer(Modifier.height(16.dp))
                        }

/**
 * The share label is read once into shareText and used for both the icon's description and the
 * visible text, keeping the two in step.
 */
internal val lambda5: @Composable RowScope.() -> Unit = { 
                val shareText = appString(R.string.auto_l10n_ec00400143da)
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_share),
                    contentDescription = shareText,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified
                )
                Spacer(Modifier.width(6.dp))
                Text(shareText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

/**
 * A 14 sp back label, the same as lambda8.
 */
internal val lambda6: @Composable RowScope.() -> Unit = { 
                        Text(appString(R.string.back), fontSize = 14.sp)
                    }

/**
 * Same shape as lambda5 but with a null icon description, leaving the label alone to name the
 * action.
 */
internal val lambda7: @Composable RowScope.() -> Unit = { 
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_share),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(appString(R.string.auto_l10n_2c4e2714e12f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }

internal val lambda8: @Composable RowScope.() -> Unit = { 
                        Text(appString(R.string.back), fontSize = 14.sp)
                    }

/**
 * Slightly larger than the share rows, with a 25 dp icon, an 8 dp gap and a 15 sp label.
 */
internal val lambda9: @Composable RowScope.() -> Unit = { 
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_verified),
                            contentDescription = null,
                            modifier = Modifier.size(25.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(appString(R.string.staff_submit), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
