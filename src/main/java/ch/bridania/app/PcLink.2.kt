package ch.bridania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The PC-interaction row: the **PC** button, which fills the width left over, and the small **QR scan**
 * icon beside it.
 */
@Composable
fun PcRow(onPc: () -> Unit, onQr: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes the width left after the 48dp QR box and the 10dp gap. Clip comes
        // before background and clickable so the fill and ripple keep the rounded corners.
        Row(
            Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp)).background(C.surface)
                .border(1.dp, C.voice.copy(alpha = 0.6f), RoundedCornerShape(14.dp)).clickable(onClick = onPc),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the text label beside it already names the button.
            Icon(painterResource(R.drawable.ic_pc), null, Modifier.size(20.dp), tint = C.voice)
            Spacer(Modifier.width(8.dp))
            FitText(t(R.string.pc_button), C.ink, 15f, FontWeight.SemiBold)
        }
        // Matches the PC button's 48dp height and 14dp corners so both line up.
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(C.voice).clickable(onClick = onQr),
            contentAlignment = Alignment.Center
        ) {
            // The icon is the box's only content, so it carries the description.
            Icon(painterResource(R.drawable.ic_qr), t(R.string.pc_scan), Modifier.size(22.dp), tint = Color.White)
        }
    }
}
