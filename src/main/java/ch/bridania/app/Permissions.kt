/*
 * Shows a scrollable screen that explains each permission the app asks for and hands the user's
 * answer back through two callbacks. PermissionsScreen stacks a heading, one card per permission
 * drawn by PermRow, a note and two buttons. PermRow keeps no state and only lays out an icon tile,
 * title and subtitle. No permission is requested here; what happens after a tap is up to the
 * caller.
 */
package ch.bridania.app

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * FR — Écran des autorisations : notifications, micro et, à partir
 * d'Android 10 (API 29), le podomètre.
 */
@Composable
fun PermissionsScreen(onAllow: () -> Unit, onLater: () -> Unit) {
    // Vertical scrolling keeps both buttons reachable when the rows and text are taller than the
    // screen, as with large font settings.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 24.dp), Arrangement.Top) {
        Text(t(R.string.perm_title), color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.Light)
        Text(t(R.string.perm_sub), color = C.muted, fontSize = 14.sp, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 14.dp))

        PermRow(R.drawable.ic_notify, C.sys, t(R.string.perm_notif), t(R.string.perm_notif_why))
        PermRow(R.drawable.ic_mic, C.voice, t(R.string.perm_mic), t(R.string.perm_mic_why))
        // On API 28 and lower this card is skipped and two cards show; on 29 and above there are
        // three.
        if (Build.VERSION.SDK_INT >= 29) {
            PermRow(R.drawable.ic_steps, C.terra, t(R.string.perm_steps), t(R.string.perm_steps_why))
        }
        Text(t(R.string.perm_note), color = C.muted, fontSize = 12.sp, lineHeight = 17.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
        Spacer(Modifier.height(10.dp))
        // Each button only calls its callback, so any request or navigation happens in the caller.
        BigButton(t(R.string.perm_allow), onClick = onAllow)
        BigButton(t(R.string.perm_later), container = C.surface2, content = C.ink, onClick = onLater)
    }
}

@Composable
private fun PermRow(iconRes: Int, tint: Color, title: String, subtitle: String) {
    // Modifier order matters here: the outer vertical padding spaces cards apart outside the fill,
    // clip comes before background so the fill is rounded, and the last padding insets the content
    // inside the border.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .clip(RoundedCornerShape(18.dp)).background(C.surface)
        .border(1.dp, C.line, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalAlignment = Alignment.Top) {
        // The tile uses the tint at 18% alpha behind the icon in full tint; a 20dp icon centered
        // in a 38dp tile leaves 9dp on each side.
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = .18f)),
            contentAlignment = Alignment.Center) {
            // A null description marks the icon as decorative, so screen readers rely on the title
            // text.
            Icon(painterResource(iconRes), contentDescription = null,
                tint = tint, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier) {
            Text(title, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = C.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
    }
}
