package ch.bridania.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    // Effects resume on the test's main thread (as on the phone), so the screen's toasts can run.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun text(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Test fun pickedCardIsKeptShownSecurelyAndRemoved() {
        val bmp = Bitmap.createBitmap(1400, 1300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        listOf("Cumulus loyalty card", "2501 4471 0938", "Migros").forEachIndexed { i, l -> Canvas(bmp).drawText(l, 300f, 500f + i * 90f, paint) }
        val f = File(ctx.cacheDir, "card.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Host.setUp(ctx); Txt.init(ctx); Server.init(ctx); Host.signIn(ctx)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            Host.unlock(compose)
            compose.waitUntil(10_000) { !text(ctx.getString(R.string.pin_enter)) }
            compose.onAllNodesWithText(ctx.getString(R.string.cards_short)).onLast().performClick()
            compose.onNodeWithText(ctx.getString(R.string.cards_add_card)).performClick()
            s.onActivity { Host.answer(it, f) }
            compose.waitUntil(120_000) { text(ctx.getString(R.string.cards_which)) }
            compose.onNodeWithText(ctx.getString(R.string.cards_name_hint)).performTextInput("Cumulus")
            compose.onNodeWithText(ctx.getString(R.string.cards_save)).performClick()
            compose.waitUntil(10_000) { !text(ctx.getString(R.string.cards_which)) }
            assertEquals(listOf(CARD_LOYALTY to "Cumulus"), Cards.list(ctx).map { it.kind to it.name })

            fun secure(): Boolean { var on = false; s.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }; return on }
            compose.onNodeWithText("Cumulus").performClick()
            compose.onNodeWithText(ctx.getString(R.string.cards_secure)).assertExists()
            assertEquals(true, secure())
            compose.onNodeWithText(ctx.getString(R.string.close)).performClick()
            compose.waitForIdle()
            assertEquals(false, secure())

            compose.onNodeWithText("Cumulus").performTouchInput { longClick() }
            compose.onNodeWithText(ctx.getString(R.string.cards_remove)).performClick()
            compose.waitUntil(10_000) { text(ctx.getString(R.string.cards_none_cards)) }
            assertEquals(emptyList<Card>(), Cards.list(ctx))
        }
    }

    @Test fun refusesPaymentAndIdentityCards() {
        assertEquals(CardRefusal.PAYMENT, cardRefusal("VISA Debit\nANNA MUSTER"))
        assertEquals(CardRefusal.PAYMENT, cardRefusal("Migros\n4111 1111 1111 1111"))
        assertNull(cardRefusal("Migros\n4111 1111 1111 1112"))
        assertEquals(CardRefusal.IDENTITY, cardRefusal("SCHWEIZ\nIDCHEA1234567<<<<<<<<<<<<<<<"))
        assertNull(cardRefusal("Cumulus loyalty card 2501 4471"))
    }

    @Test fun kindHealthBeforePassBeforeLoyalty() {
        assertEquals(CARD_HEALTH, cardKind("Helsana Versichertenkarte\nmember 1234"))
        assertEquals(CARD_PASS, cardKind("Fitness Park member"))
        assertEquals(CARD_LOYALTY, cardKind("Cumulus"))
    }

    @Test fun deckFitsAndLaysOut() {
        assertEquals(144f to 52f, deckFit(4, 200f, 52f, 300f))
        val (c, p) = deckFit(4, 200f, 52f, 200f)
        assertEquals(84f, c); assertEquals(116f / 3, p, 0.01f)
        assertEquals(84f to 18f, deckFit(20, 200f, 52f, 200f))
        val plain = deckLayout(3, null, 100f)
        assertEquals(listOf(0f, 52f, 104f), plain.first.map { it.top }); assertEquals(204f, plain.second)
        val front = deckLayout(3, 1, 100f)
        assertEquals(listOf(DeckSpot(204f, 0f), DeckSpot(0f, 100f), DeckSpot(226f, 1f)), front.first); assertEquals(270f, front.second)
        assertEquals(100f, deckLayout(1, 0, 100f).second)
    }

    @Test fun frameOnlyForPhotosNotShapedLikeACard() {
        assertNull(cardFrame(856f, 540f, 100f, 100f, 700f, 300f, 3))
        assertNull(cardFrame(1400f, 1300f, 300f, 450f, 900f, 700f, 1))
        assertArrayEquals(floatArrayOf(216f, 332.5f, 984f, 817.5f), cardFrame(1400f, 1300f, 300f, 450f, 900f, 700f, 3), 1f)
    }
}
