/*
 * Shared Compose pieces the screens build on: a full-screen lock overlay, the logo mark, button
 * styles, a one-line text that shrinks to fit, a tab title and a yes/cancel dialog. Colours come
 * from C and texts from t, so Txt must be set up before any of them draws. The lock overlay is
 * built from the logo and the main button. The shrinking text keeps its size in remembered state
 * that its own layout callback lowers.
 */
package ch.bridania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shown over the app while it is locked; the button asks for the phone lock again. */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    // The pointer handler comes before the padding, so it spans the whole screen, margins
    // included, and every pointer event there is passed to consumePointerEvents.
    Column(
        Modifier.fillMaxSize().background(C.bg)
            .pointerInput(Unit) { awaitPointerEventScope { consumePointerEvents() } }
            .padding(horizontal = 32.dp, vertical = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        HintLogo(72.dp)
        Text(t(R.string.app_name), color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp))
        Text(t(R.string.lock_text), color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 28.dp))
        BigButton(t(R.string.lock_unlock), icon = R.drawable.ic_lock, onClick = onUnlock)
    }
}

/** The app's mark: its launcher symbol on the header gradient. */
@Composable
fun HintLogo(size: Dp) {
    // Clipping before the background rounds the gradient too; the radius grows with the size, so
    // the 72 dp lock logo gets corners of about 20 dp.
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.28f))
        .background(Brush.linearGradient(listOf(C.gradA, C.gradB, C.gradC)))) {
        // With no content description the image counts as decoration; it fills the clipped box.
        Image(painterResource(R.drawable.ic_launcher_fg), null, Modifier.fillMaxSize())
    }
}

/** A plain text action below the PIN pad. */
@Composable
fun PinButton(text: String, onClick: () -> Unit) {
    // The clip comes before clickable so the press ripple keeps the rounded shape, and the padding
    // after it lies inside the click area, making the touch target larger than the text.
    Text(text, color = C.sys, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp))
}

/** One line of text that shrinks from [size] (sp) until it fits its width. */
@Composable
fun FitText(text: String, color: Color, size: Float, weight: FontWeight, modifier: Modifier = Modifier) {
    // Keyed on text and size, so a new text or start size begins again at full size instead of
    // keeping an earlier shrunken one.
    var fitSize by remember(text, size) { mutableFloatStateOf(size) }
    // Each overflowing layout cuts the size by 8 %, which lays the text out again, until it fits
    // or reaches 60 % of the start; the check comes before the cut, so 20 sp goes 18.4, 16.9,
    // 15.6, 14.3, 13.2, 12.1 and stops at 11.2.
    Text(text, modifier, color = color, fontSize = fitSize.sp, fontWeight = weight, maxLines = 1, softWrap = false,
        onTextLayout = { if (it.didOverflowWidth && fitSize > size * 0.6f) fitSize *= 0.92f })
}

/** The full-width main action of a screen. */
@Composable
fun BigButton(text: String, container: Color = C.sys, content: Color = Color.White, icon: Int? = null,
              enabled: Boolean = true, onClick: () -> Unit) {
    // The padding sits outside the height, so the button face is 54 dp in a 64 dp slot; disabled
    // colours are the same colours faded.
    Button(onClick, Modifier.fillMaxWidth().padding(vertical = 5.dp).height(54.dp), enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.4f), disabledContentColor = content.copy(alpha = 0.6f))) {
        // The spacer comes only with an icon, so a text-only button has no leading gap.
        icon?.let { Icon(painterResource(it), null, Modifier.size(20.dp)); Spacer(Modifier.width(10.dp)) }
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A tab's title, on the header band App() draws behind the tabs. */
@Composable
fun TabHeader(title: String) {
    Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Light,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp))
}

/** A yes/cancel question; [title] null leaves the dialog without one. */
@Composable
fun Ask(title: String?, text: String, yes: String, onNo: () -> Unit, onYes: () -> Unit) =
    AlertDialog(onDismissRequest = onNo, containerColor = C.surface,
        title = title?.let { s -> @Composable { Text(s, color = C.ink) } }, text = { Text(text, color = C.ink) },
        confirmButton = { TextButton(onClick = onYes) { Text(yes, color = C.dia) } },
        dismissButton = { TextButton(onClick = onNo) { Text(t(R.string.cancel)) } })
