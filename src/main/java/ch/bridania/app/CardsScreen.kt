/*
 * Shows the user's kept cards and medication boxes as two stacked decks, read from Cards.list and
 * read again on every resume and after each save or removal. A camera shot or a picked image goes
 * through the local read, which sets busy and passes the uri to saveFromLauncher together with the
 * refused, name, kind, pending and busy states. Those states then choose what appears over the
 * tab: the refusal notice, or the kind-and-name dialog, whose save calls saveCard. The medication
 * path sets med before the camera opens, so the shot callback knows which deck the picture is for.
 * A long press asks before forgetting a card, and a tap on the front card opens ShowCard, which
 * covers the tab at full brightness with screenshots blocked.
 */
package ch.bridania.app

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.launch

/** The cards tab: kept cards and medication boxes as decks; add by photo or picker, tap to show, long press to remove. */
@Composable
fun CardsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on first composition. reload replaces the whole list, so every deck recomposes
    // from the fresh records. Cards.list drops records whose picture file no longer exists.
    var all by remember { mutableStateOf(Cards.list(ctx)) }
    val reload = { all = Cards.list(ctx) }
    // These are kept as state objects rather than delegated vars so they can be handed as
    // parameters to saveFromLauncher and saveCard.
    val busy = remember { mutableStateOf(false) }
    val refused = remember { mutableStateOf<CardRefusal?>(null) }
    val name = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf(CARD_LOYALTY) }
    // Holds the read shot and its uri while the kind-and-name dialog is open. A non-null value is
    // what shows that dialog.
    val pending = remember { mutableStateOf<Pair<Shot, Uri>?>(null) }
    var askMed by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf<Card?>(null) }
    var removing by remember { mutableStateOf<Card?>(null) }
    var med by remember { mutableStateOf(false) }   // whether the camera's shot is a medication

    val owner = LocalLifecycleOwner.current
    // The observer is added once per lifecycle owner. On each ON_RESUME it reloads the list, so
    // changes made while the app was away show up on return.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) reload() }
        owner.lifecycle.addObserver(observer)
        CardsScreenDisposable(owner.lifecycle, observer)
    }
    // busy is set before the coroutine starts, so every add button is disabled at once. then runs
    // after saveFromLauncher returns. The success lambda reloads the list and picks the medication
    // or card toast from the med flag.
    fun read(uri: Uri, med: Boolean, then: () -> Unit = {}) {
        busy.value = true
        scope.launch {
            saveFromLauncher(ctx, uri, med, { reload(); toast(ctx, t(if (med) R.string.med_saved else R.string.cards_saved)) },
                refused, name, kind, pending, busy)
            then()
        }
    }
    // The picker always reads with med false, so picked images only go to the cards deck. A null
    // uri, when the user backs out, does nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) read(uri, false) }
    // This is the fixed cache file the camera writes each shot to. It is remembered so the same
    // File is used across recompositions.
    val photo = remember { File(ctx.cacheDir, "card.jpg") }
    val camera = rememberMonitorCamera(photo) {
        // Each shot moves to its own file, so its own uri: the card keeps its own copy, named after it.
        val f = File(File(ctx.cacheDir, "shots").apply { mkdirs() }, "${System.currentTimeMillis()}.jpg")
        photo.renameTo(f)
        // med is read here, after the shot, so it holds whatever shoot set before the camera
        // opened. The shot file is deleted once the read has finished.
        read(FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f), med) { f.delete() }
    }
    // med must be set before camera() is called, because the shot callback reads it only after the
    // picture is taken.
    fun shoot(forMed: Boolean) { med = forMed; camera() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp)) {
            TabHeader(t(R.string.cards_title))
            // Every kind other than "med" (health, loyalty, pass) lands in the cards deck.
            val (cards, meds) = all.partition { it.kind != "med" }
            // On the header band: the count in white, and the empty note below the buttons.
            Section(CardsSlots.tabCardsIcon, t(R.string.cards_count_cards, cards.size), Color.White)
            if (cards.isNotEmpty()) Deck(cards, 52f, { shown = it }) { removing = it }
            // The name is cleared before each add, so the kind-and-name dialog starts blank.
            BigButton(t(R.string.cards_shoot_front), icon = R.drawable.ic_camera, enabled = !busy.value) { name.value = ""; shoot(false) }
            BigButton(t(R.string.cards_add_card), C.surface2, C.ink, enabled = !busy.value) {
                name.value = ""; pick.launch(arrayOf("image/*"))
            }
            if (cards.isEmpty()) Note(t(R.string.cards_none_cards))
            Note(t(R.string.cards_kind_note))
            Note(t(R.string.cards_no_bank))
            Section(CardsSlots.pharmacyImage, t(R.string.cards_count_meds, meds.size))
            if (meds.isEmpty()) Note(t(R.string.cards_none_meds))
            else Deck(meds, medDeckPeek(meds.size), { shown = it }) { removing = it }
            // The add-medication button disappears once the meds deck holds MED_DECK_MAX boxes.
            if (meds.size < MED_DECK_MAX) BigButton(t(R.string.cards_add_med), C.surface2, C.ink, R.drawable.ic_pill, !busy.value) {
                // This only opens the name dialog. The camera opens later, from that dialog's
                // confirm button.
                name.value = ""; askMed = true
            }
            Note(t(R.string.cards_photo_note))
        }
        // The spinner sits in the same Box, centred over the scrolling column, for as long as busy
        // is set.
        if (busy.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = C.sys)
        // ShowCard is placed after the column in the Box, so it is drawn over the whole tab.
        shown?.let { ShowCard(it) { shown = null } }
    }

    // A payment refusal picks the payment texts. Any other refusal value gets the identity texts.
    refused.value?.let { r ->
        val pay = r == CardRefusal.PAYMENT
        AlertDialog(onDismissRequest = { refused.value = null }, containerColor = C.surface,
            title = { Text(t(if (pay) R.string.cards_pay_title else R.string.cards_id_title), color = C.ink) },
            text = { Text(t(if (pay) R.string.cards_pay_body else R.string.cards_id_body), color = C.ink) },
            confirmButton = { TextButton({ refused.value = null }, content = CardsSlots.closeButtonText) })
    }
    // onDismissRequest does nothing, so tapping outside the dialog or pressing back cannot close
    // it. Only save or cancel can. Cancel calls Cards.forget on the uri, which deletes the picture
    // copy named after that uri and any record stored from it.
    pending.value?.let { (s, uri) ->
        AlertDialog(onDismissRequest = {}, containerColor = C.surface, title = CardsSlots.cardsWhichText,
            text = {
                Column {
                    Row {
                        // There are three kind chips. The selected one is drawn in white on sys,
                        // and a tap makes it the kind that is saved.
                        for ((k, id) in listOf(CARD_HEALTH to R.string.card_kind_health, CARD_LOYALTY to R.string.card_kind_loyalty,
                            CARD_PASS to R.string.card_kind_pass)) {
                            val on = kind.value == k
                            Text(t(id), color = if (on) Color.White else C.ink, fontSize = 13.sp,
                                modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(10.dp))
                                    .background(if (on) C.sys else C.surface2).clickable { kind.value = k }
                                    .padding(horizontal = 10.dp, vertical = 6.dp))
                        }
                    }
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().padding(top = 10.dp), singleLine = true,
                        label = { Text(t(R.string.cards_name_hint)) })
                }
            },
            confirmButton = {
                TextButton({
                    // The save button is disabled while busy. The success lambda clears pending,
                    // which closes this dialog.
                    busy.value = true
                    scope.launch { saveCard(ctx, s, uri, { pending.value = null; reload(); toast(ctx, t(R.string.cards_saved)) }, kind, name, busy) }
                }, enabled = !busy.value, content = CardsSlots.saveButtonText)
            },
            dismissButton = {
                TextButton({ Cards.forget(ctx, uri); pending.value = null }, content = CardsSlots.cancelDialogButtonText)
            })
    }
    // Dismissing only closes the dialog. Confirm closes it and opens the camera in medication
    // mode, keeping the name typed here.
    if (askMed) AlertDialog(onDismissRequest = { askMed = false }, containerColor = C.surface,
        title = { Text(t(R.string.med_new), color = C.ink) },
        text = {
            Column {
                Note(t(R.string.med_photo_note))
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(t(R.string.med_name_hint)) })
                Note(t(R.string.med_only_phone))
            }
        },
        confirmButton = { TextButton({ askMed = false; shoot(true) }) { Text(t(R.string.med_shoot), color = C.terra) } },
        dismissButton = { TextButton({ askMed = false }, content = CardsSlots.cancelButtonText) })
    // Confirming removes the card's copy and its record, reloads the list and shows a toast. The
    // question text depends on whether the card is a medication.
    removing?.let { c ->
        Ask(null, t(if (c.kind == "med") R.string.med_delete_ask else R.string.cards_delete_ask), t(R.string.cards_remove),
            { removing = null }) { removing = null; Cards.forget(ctx, c.uri); reload(); toast(ctx, t(R.string.cards_deleted)) }
    }
}

@Composable
private fun Section(icon: @Composable () -> Unit, title: String, color: Color = C.muted) = Row(Modifier.padding(top = 14.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically) {
    icon()
    // The title is uppercased in the app's locale, not the system one.
    Text(title.uppercase(appLocale()), color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp,
        modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun Note(text: String) = Text(text, color = C.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))

/**
 * A blank name falls back to the label of the card's kind. Any kind not listed gets the loyalty
 * label.
 */
private fun cardName(c: Card) = c.name.ifBlank {
    t(when (c.kind) { "med" -> R.string.med_default; CARD_HEALTH -> R.string.card_kind_health; CARD_PASS -> R.string.card_kind_pass
        else -> R.string.card_kind_loyalty })
}

/**
 * The remember is keyed on the file's modification time, so a picture rewritten under the same
 * path is decoded again. A failed decode gives null, and the card is drawn without an image.
 */
@Composable
private fun cardImage(c: Card) = remember(c.file, c.file.lastModified()) { BitmapFactory.decodeFile(c.file.path)?.asImageBitmap() }

/** A stacked deck: a tap on a card behind brings it to the front, a tap on the front card shows it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Deck(cards: List<Card>, peek: Float, onShow: (Card) -> Unit, onRemove: (Card) -> Unit) {
    // front is the index of the card brought forward; null means the last card is at the front. It
    // is reset when the count changes, so a stale index never points past the list.
    var front by remember(cards.size) { mutableStateOf<Int?>(null) }
    // Half the screen height in dp, passed to deckFit as the cap.
    val maxH = LocalConfiguration.current.screenHeightDp * 0.5f
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // deckFit receives the height a full-width card would have at CARD_RATIO, together with
        // the wanted peek and the cap, and returns the card height and peek to use.
        val (cardH, p) = deckFit(cards.size, maxWidth.value / CARD_RATIO, peek, maxH)
        val (spots, height) = deckLayout(cards.size, front, cardH, p)
        val shape = RoundedCornerShape(14.dp)
        Box(Modifier.fillMaxWidth().height(height.dp)) {
            cards.forEachIndexed { i, c ->
                Box(Modifier.align(Alignment.TopCenter).offset(y = spots[i].top.dp).zIndex(spots[i].z)
                    .width((cardH * CARD_RATIO).dp).height(cardH.dp).clip(shape).background(C.surface2).border(1.dp, C.line, shape)
                    .combinedClickable(onClick = { if (i == (front ?: cards.lastIndex)) onShow(c) else front = i }, onLongClick = { onRemove(c) })) {
                    cardImage(c)?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    FitText(cardName(c), Color.White, 15f, FontWeight.SemiBold,
                        Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
        }
    }
}

/** One card over the tab, bright and kept out of screenshots until closed. */
@Composable
private fun ShowCard(card: Card, onClose: () -> Unit) {
    // window is null when the context is not an Activity. The safe calls then skip the secure flag
    // and the brightness change.
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(card) {
        // The brightness before the change is captured here and handed to CardShowDisposable.
        val before = window?.attributes?.screenBrightness
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The attributes are assigned back to the window, since changing the copy alone would not
        // be applied. A brightness of 1f is full brightness.
        window?.attributes = window?.attributes?.also { it.screenBrightness = 1f }
        CardShowDisposable(window, before)
    }
    // While a card is shown, back closes it instead of leaving the tab.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(C.bg).pointerInput(Unit) { awaitPointerEventScope { consumePointerEvents() } }
        .padding(18.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        FitText(cardName(card), C.ink, 22f, FontWeight.SemiBold)
        cardImage(card)?.let {
            Image(it, null, Modifier.fillMaxWidth().padding(vertical = 16.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.FillWidth)
        }
        Text(t(R.string.cards_secure), color = C.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        TextButton(onClose, content = CardsSlots.closeButtonText)
    }
}
