/*
 * Tests the cards feature: a picked photo is read, named and stored through Cards; viewing a card
 * sets FLAG_SECURE on the window, closing clears it, and a long press removes the card. The
 * remaining tests call the pure helpers cardRefusal, cardKind, deckFit, deckLayout and cardFrame
 * with fixed inputs.
 */
package ch.bridania.app

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun pickedCardIsKeptShownSecurelyAndRemoved() {
        val f = Host.picture(File(ctx.cacheDir, "card.png"), 1400, 1300, 56f, 300f, 500f, 90f, "Cumulus loyalty card", "2501 4471 0938", "Migros")
        Host.signedIn(compose) { _, s ->
            compose.tap(R.string.cards_short)
            compose.onNodeWithText(ctx.getString(R.string.cards_add_card)).performClick()
            s.onActivity { Host.answer(it, f) }
            // The longest wait in these files covers reading the picked picture before the
            // question about the card appears.
            compose.waitUntil(120_000) { compose.shown(R.string.cards_which) }
            compose.onNodeWithText(ctx.getString(R.string.cards_name_hint)).performTextInput("Cumulus")
            compose.onNodeWithText(ctx.getString(R.string.cards_save)).performClick()
            compose.waitUntil(10_000) { !compose.shown(R.string.cards_which) }
            // Cards.list must hold exactly one loyalty card, named from the text typed into the
            // hint field.
            assertEquals(listOf(CARD_LOYALTY to "Cumulus"), Cards.list(ctx).map { it.kind to it.name })

            // The window flags are read inside onActivity, on the activity's thread, and copied
            // out through the local variable.
            fun secure(): Boolean { var on = false; s.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }; return on }
            compose.onNodeWithText("Cumulus").performClick()
            compose.onNodeWithText(ctx.getString(R.string.cards_secure)).assertExists()
            assertEquals(true, secure())
            compose.onNodeWithText(ctx.getString(R.string.close)).performClick()
            compose.waitForIdle()
            // waitForIdle lets the close finish before the flag is read again.
            assertEquals(false, secure())

            compose.onNodeWithText("Cumulus").performTouchInput { longClick() }
            compose.onNodeWithText(ctx.getString(R.string.cards_remove)).performClick()
            compose.waitUntil(10_000) { compose.shown(R.string.cards_none_cards) }
            assertEquals(emptyList<Card>(), Cards.list(ctx))
        }
    }

    @Test fun refusesPaymentAndIdentityCards() {
        assertEquals(CardRefusal.PAYMENT, cardRefusal("VISA Debit\nANNA MUSTER"))
        // The two 16-digit groups differ only in the last digit, yet only the first is refused. A
        // group of digits alone is therefore not enough; the whole number decides.
        assertEquals(CardRefusal.PAYMENT, cardRefusal("Migros\n4111 1111 1111 1111"))
        assertNull(cardRefusal("Migros\n4111 1111 1111 1112"))
        // A line of letters and digits padded with '<' marks an identity card.
        assertEquals(CardRefusal.IDENTITY, cardRefusal("SCHWEIZ\nIDCHEA1234567<<<<<<<<<<<<<<<"))
        assertNull(cardRefusal("Cumulus loyalty card 2501 4471"))
    }

    @Test fun kindHealthBeforePassBeforeLoyalty() {
        // The text contains "member", which alone yields CARD_PASS, yet the health word wins. Pass
        // is checked before the loyalty fallback.
        assertEquals(CARD_HEALTH, cardKind("Helsana Versichertenkarte\nmember 1234"))
        assertEquals(CARD_PASS, cardKind("Fitness Park member"))
        assertEquals(CARD_LOYALTY, cardKind("Cumulus"))
    }

    @Test fun deckFitsAndLaysOut() {
        // In each case first + (count − 1) × second equals the last argument: 144 + 3 × 52 = 300,
        // and 84 + 3 × 116/3 = 200. With 20 cards the second value stops at 18, so 84 + 19 × 18 =
        // 426 overruns 200.
        assertEquals(144f to 52f, deckFit(4, 200f, 52f, 300f))
        val (c, p) = deckFit(4, 200f, 52f, 200f)
        assertEquals(84f, c); assertEquals(116f / 3, p, 0.01f)
        assertEquals(84f to 18f, deckFit(20, 200f, 52f, 200f))
        // With no chosen card, tops step by 52 from 0. The total 204 is the last top 104 plus the
        // card size 100.
        val plain = deckLayout(3, null, 100f)
        assertEquals(listOf(0f, 52f, 104f), plain.first.map { it.top }); assertEquals(204f, plain.second)
        val front = deckLayout(3, 1, 100f)
        // Choosing card 1 moves it to top 0. The others go below it at 204 and 226, and the total
        // is 226 + 100 = 326.
        assertEquals(listOf(DeckSpot(204f, 0f), DeckSpot(0f, 100f), DeckSpot(226f, 1f)), front.first); assertEquals(326f, front.second)
        assertEquals(100f, deckLayout(1, 0, 100f).second)
    }

    @Test fun frameOnlyForPhotosNotShapedLikeACard() {
        // 856 by 540 has the proportions of a standard ID-1 card, so no frame is returned. The
        // same box with last argument 1 also gives null, while 3 gives a frame with a tolerance of
        // 1.
        assertNull(cardFrame(856f, 540f, 100f, 100f, 700f, 300f, 3))
        assertNull(cardFrame(1400f, 1300f, 300f, 450f, 900f, 700f, 1))
        assertArrayEquals(floatArrayOf(216f, 332.5f, 984f, 817.5f), cardFrame(1400f, 1300f, 300f, 450f, 900f, 700f, 3), 1f)
    }
}
