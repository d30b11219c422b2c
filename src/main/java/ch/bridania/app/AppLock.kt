package ch.bridania.app

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** True when the device has a secure system lock and weak biometric or
 *  device credential authentication is available. */
fun phoneLocked(ctx: Context): Boolean {
    // Any device without a secure lock screen returns false here, before the biometric query runs.
    val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    if (!km.isDeviceSecure) return false
    // Biometric and device-credential authenticators are combined into one query; only a
    // BIOMETRIC_SUCCESS result counts, and every other status code gives false.
    return BiometricManager.from(ctx)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
}

/** PIN entry or creation. */
@Composable
fun PinScreen(
    create: Boolean,
    title: String,
    onOk: () -> Unit,
    onForgot: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // Digits typed so far, from empty up to AppPin.LEN characters.
    var pin by remember { mutableStateOf("") }
    // Holds the first full entry while a new PIN is being created; null means the first of the two
    // rounds.
    var first by remember { mutableStateOf<String?>(null) }
    // Message shown under the title after a mismatch or a wrong PIN; typing a digit clears it.
    var info by remember { mutableStateOf<String?>(null) }
    // Read once when the screen enters composition; a value above zero disables the pad until the
    // countdown effect sees it drop to zero.
    var waitMs by remember { mutableStateOf(AppPin.waitMs(ctx)) }
    // one heartbeat that refreshes the cooldown countdown
    LaunchedEffect(waitMs) {
        // Each new waitMs value restarts this effect, so it polls once a second and stops once the
        // wait reaches 0.
        if (waitMs > 0) { delay(1000); waitMs = AppPin.waitMs(ctx) }
    }
    // Keyed on pin, so this runs after every digit or backspace but acts only once the entry
    // reaches full length.
    LaunchedEffect(pin) {
        if (pin.length < AppPin.LEN) return@LaunchedEffect
        // let the last dot show before the board flips away
        delay(120)
        // Creation takes two matching rounds: entering 1234 and then 1234 saves it and calls onOk,
        // while 1234 and then 4321 clears first and starts over with a mismatch message.
        if (create) {
            if (first == null) { first = pin; info = null }
            else if (first == pin) { AppPin.set(ctx, pin); onOk() }
            else { first = null; info = t(R.string.pin_mismatch) }
        } else {
            // After a wrong PIN, waitMs is read again so that any cooldown AppPin now reports
            // locks the pad and restarts the countdown.
            if (AppPin.check(ctx, pin)) onOk()
            else { info = t(R.string.pin_wrong)
                waitMs = AppPin.waitMs(ctx) }
        }
        // Clearing the entry after each full attempt empties the dots for the next round; the
        // effect restarts on the empty string and returns at once.
        pin = ""
    }
    Box(Modifier.fillMaxSize()) {
        // Fills the whole screen behind the column.
        Box(Modifier.matchParentSize()
            .background(C.bg)
            // swallow every tap so nothing behind the board reacts
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // This loop ends only when the pointer input is cancelled, so taps on empty
                    // areas never pass through.
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            })
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            HintLogo(48.dp)
        Spacer(Modifier.height(14.dp))
        Text(
            if (create && first != null) t(R.string.pin_again) else title,
            color = C.ink, fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        val sub = when {
            // Rounds milliseconds up to whole seconds, so 1 ms shows 1 and 1001 ms shows 2; the
            // cooldown outranks any other message.
            waitMs > 0 -> t(R.string.pin_wait, ((waitMs + 999) / 1000).toInt())
            // The non-null assertion is needed because info is a delegated state property and
            // cannot be smart-cast.
            info != null -> info!!
            create && first == null -> t(R.string.pin_create_text)
            else -> ""
        }
        Text(sub, color = C.muted, fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp).heightIn(min = 40.dp))
        Row(Modifier.padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // One dot is drawn per PIN position and filled for each digit already typed.
            repeat(AppPin.LEN) { i ->
                val filled = i < pin.length
                Box(Modifier.size(14.dp).clip(CircleShape)
                    .background(if (filled) C.voice else C.bg)
                    .border(2.dp, if (filled) C.voice else C.muted,
                        CircleShape))
            }
        }
        // number pad
        val rows = listOf(listOf("1","2","3"), listOf("4","5","6"),
            listOf("7","8","9"), listOf("","0","⌫"))
        for (row in rows) {
            Row(Modifier.padding(vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                for (k in row) {
                    // The blank key is never clickable, and every key, including backspace, is
                    // disabled during a cooldown.
                    val enabled = k.isNotEmpty() && waitMs == 0L
                    Box(Modifier.size(width = 72.dp, height = 60.dp).clip(CircleShape)
                        .background(if (k.isEmpty() || k == "⌫")
                            C.bg else C.surface)
                        .clickable(enabled = enabled) {
                            // Backspace on an empty entry leaves it empty; digits typed past full
                            // length are ignored until the effect clears the entry.
                            if (k == "⌫") pin = pin.dropLast(1)
                            else if (pin.length < AppPin.LEN) { pin += k; info = null }
                        },
                        contentAlignment = Alignment.Center) {
                        Text(k, color = if (enabled) C.ink else C.muted,
                            fontSize = if (k == "⌫") 20.sp else 26.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Each optional button appears only when its callback was supplied.
        onForgot?.let { PinButton(t(R.string.pin_forgot), onClick = it) }
        onCancel?.let { PinButton(t(R.string.cancel), onClick = it) }
    }
    }
}
