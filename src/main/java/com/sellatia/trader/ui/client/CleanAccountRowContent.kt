/*
 * Draws a tappable account row for use inside a Column: a round avatar with initials, a title and
 * a status line built from the email and client state, and a trailing arrow. The class only holds
 * its inputs. A caller in a ColumnScope invokes an instance to emit the row, and a tap anywhere on
 * it calls onOpenProfile.
 */
package com.sellatia.trader.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatia.trader.ClientState
import com.sellatia.trader.ui.fxAccent
import com.sellatia.trader.ui.fxFaint
import com.sellatia.trader.ui.fxMuted
import com.sellatia.trader.ui.fxText

import java.util.Locale

class CleanAccountRowContent(
    private val onOpenProfile: () -> Unit,
    private val initials: String,
    private val email: String?,
    private val state: ClientState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenProfile() }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(fxAccent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Text(initials, color = fxAccent, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
            // Weight 1f gives the text column all width left after the avatar and arrow, which
            // pushes the arrow to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Local part of the e-mail with its first letter capitalised
                val firstName = email?.substringBefore('@')?.replaceFirstChar { char ->
                    char.uppercase(Locale.ROOT)
                }
                Text(
                    firstName ?: if (state.isGuest) "Get started" else "KAVIX client",
                    color = fxText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    if (state.isGuest) {
                        "Create your free account — name, email and phone"
                    } else {
                        // Null entries are dropped before joining, so with no state.user only the
                        // masked email shows, with no " · " separator.
                        listOfNotNull(
                            maskIdentityEmail(email),
                            state.user?.let { user -> if (user.emailVerified) "Verified" else "Email not verified" },
                        ).joinToString(" · ")
                    },
                    color = fxMuted,
                    fontSize = 13.sp,
                )
            }
            // The arrow has no content description because it is decorative and the row's text
            // carries the meaning.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), tint = fxFaint)
        }
    }
}
