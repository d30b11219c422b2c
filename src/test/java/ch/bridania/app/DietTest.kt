/*
 * Tests diet plans and the home summary. Two PDFs are fed through Host.answer: a letter is
 * rejected with its explanation, while the plan is saved with its personal line dropped and read
 * back through DietStore. The pure tests cover dietLayout, dietPersonal, DietStore.parse and load,
 * agendaGone and mainFoods. Home must show today's appointment count and the food of the current
 * day part.
 */
package ch.bridania.app

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.TextStyle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")   // the whole tab on screen: no scrolling
class DietTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use fetches the preferences again instead of keeping one instance.
     */
    private val prefs get() = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

    /**
     * Matches a substring in any number of nodes, so formatted strings inside longer text still
     * count.
     */
    private fun text(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(s: String) = compose.onNodeWithText(s).performClick()
    /**
     * Day names come from appLocale(), so they match the language the UI shows.
     */
    private fun day(d: DayOfWeek) = d.getDisplayName(TextStyle.FULL, appLocale())

    private fun pdf(name: String, vararg lines: String) = Host.pdf(File(ctx.cacheDir, name), *lines)

    @Test fun importPlanDropsPersonalLineShowsDaysAndDeletes() {
        lateinit var files: List<File>
        Host.signedIn(compose, {
            files = listOf(pdf("letter.pdf", "Invoice 2025", "Total 120 CHF"), pdf("plan.pdf", "Weekly meal plan", "Monday",
                "Breakfast: oats, milk", "Lunch: pasta, salad", "Questions: anna.rossi@example.com", "Tuesday",
                "Breakfast: yogurt", "Dinner: soup, bread"))
        }) { _, s ->
            click(ctx.getString(R.string.home_today_nodiet))
            compose.waitUntil(10_000) { text(ctx.getString(R.string.diet_empty_title)) }
            // The letter comes first and must end on diet_why_not; the plan then ends on
            // diet_saved. The zip pairs each file with its expected message.
            for ((file, done) in files.zip(listOf(R.string.diet_why_not, R.string.diet_saved))) {
                click(ctx.getString(R.string.diet_btn_load))
                s.onActivity { Host.answer(it, file) }
                compose.waitUntil(60_000) { text(ctx.getString(done)) }
            }
            assertFalse(text(ctx.getString(R.string.diet_not_diet)))
            // The email line is the single personal line dropped, hence the count of 1.
            assertTrue(text(ctx.getString(R.string.diet_dropped, 1)))
            for (v in listOf(day(DayOfWeek.MONDAY), day(DayOfWeek.TUESDAY), "oats, milk", "pasta, salad", "soup, bread"))
                compose.onNodeWithText(v).assertExists()
            // The plan covers Monday and Tuesday, so the other five days show the empty text.
            assertEquals(5, compose.onAllNodesWithText(ctx.getString(R.string.diet_day_empty)).fetchSemanticsNodes().size)
            val monday = DietStore.load(ctx)!!.days.first { it.day == DayOfWeek.MONDAY }.meals
            // The meals carry no clock times, so breakfast gets 07:30 and lunch 12:30. Foods are
            // split at commas.
            assertEquals(listOf("07:30" to listOf("oats", "milk"), "12:30" to listOf("pasta", "salad")), monday.map { it.time to it.foods })
            click(ctx.getString(R.string.diet_delete))
            compose.onNodeWithText(ctx.getString(R.string.delete)).performClick()
            compose.waitUntil(5_000) { text(ctx.getString(R.string.diet_empty_title)) }
            assertNull(DietStore.load(ctx))
        }
    }

    @Test fun homeShowsTodaysAppointmentsAndMeal() {
        val now = LocalDateTime.now(Z.zone)
        val today = now.toLocalDate()
        // dietPartAt maps the current hour to "morning", "afternoon" or "evening". That key picks
        // the food home must show, so the test passes at any time of day.
        val part = dietPartAt(now.hour)
        val food = mapOf("morning" to "Oats", "afternoon" to "Pasta", "evening" to "Soup").getValue(part)
        Host.signedIn(compose, {
            // 5 count (no PIN digit, so Host.unlock finds its keys): untimed ones count, a passed one and tomorrow's do not.
            AgendaStore.save(ctx, (1..5).map { Appt("a$it", today, null, "Visit $it", null) } +
                listOf(Appt("b", today, "00:00", "Gone", null), Appt("c", today.plusDays(1), "10:00", "Tomorrow", null)))
            // Reverse lookup in DAY_KEYS from today's weekday to the key stored in the JSON.
            val key = DAY_KEYS.entries.first { it.value == today.dayOfWeek }.key
            // The 06:00 meal is named Snack; mainFoods skips snacks, so it must never appear as
            // today's meal on home.
            DietStore.save(ctx, JSONObject("""{"days":[{"day":"$key","meals":[{"when":"06:00","name":"Snack","foods":["Apple"]},
                {"when":"07:30","foods":["Oats"]},{"when":"12:30","foods":["Pasta"]},{"when":"19:00","foods":["Soup"]}]}]}"""))
        }) { _, _ ->
            assertTrue(text(ctx.getString(R.string.home_today_appts, 5)))
            // The count 5 is also shown on its own as a node.
            compose.onNodeWithText("5").assertExists()
            assertTrue(text(ctx.getString(mealLabel(part)) + ": " + food))
        }
    }

    @Test fun layoutJoinsRowsMarksEdgesAndDropsPersonalLines() {
        val pages = listOf(
            listOf(DietLine("Wäh", 540, 33, right = 998), DietLine("Mi 16", 128, 33), DietLine("Pasta", 100, 38),
                DietLine("Soup", 100, 39), DietLine("anna@x.ch", 100, 60), DietLine(" ", 1, 1)),
            listOf(DietLine("Tel. 044 123 45 67", 10, 10)),
            listOf(DietLine("Fruit", 2, 500)))
        // Of the 8 input lines, the blank one vanishes, and the email and phone lines are dropped:
        // the 2 returned beside the text. Page 2 empties, so it is left out. Pasta at y38 joins
        // the y33 row while Soup at y39 starts its own. Rows are ordered by x. Wäh, with right
        // 998, and Fruit, at x 2, are marked [EDGE].
        val out = "lines: 5, touching the edge of the picture: 2\n[page 1]\ny33: x100 Pasta | x128 Mi 16 | x540 [EDGE] Wäh\n" +
            "y39: x100 Soup\n[page 3]\ny500: x2 [EDGE] Fruit\n"
        assertEquals(out to 2, dietLayout(pages))
        // The second argument cuts the text to its first 30 characters; the drop count stays 2.
        assertEquals(out.take(30) to 2, dietLayout(pages, 30))
        // A page holding only a personal line gives empty text and a drop count of 1.
        assertEquals("" to 1, dietLayout(listOf(listOf(DietLine("Patient: Rossi", 10, 10)))))
    }

    @Test fun personalLines() {
        // E-mail, phone numbers, a birth date, a dotted ID number, a street with house number, a
        // "Patient:" label and a doctor's title all count as personal.
        for (s in listOf("anna@example.com", "+41 44 123 45 67", "079 123 45 67", "born 12.03.1950", "756.1234.5678.90",
            "Bahnhofstrasse 12", "Patient: Rossi", "Dott.ssa Bianchi"))
            assertTrue(s, dietPersonal(s))
        // Meal lines with amounts or times, a weekday and a joined layout row must stay.
        for (s in listOf("Breakfast: oats, milk 200 g", "12:30 Pasta al pomodoro", "Lunedì", "Mi 16 | Wäh"))
            assertFalse(s, dietPersonal(s))
    }

    @Test fun storeParsesReaderAndDropsOldReads() {
        // savedAt 5, one "mon" day with the given meal, and an unknown "xyz" day that parsing
        // drops.
        fun o(meal: String, extra: String = "") = JSONObject("""{"savedAt":5$extra,"days":[{"day":"mon","meals":[$meal]},{"day":"xyz"}]}""")
        val named = """{"when":"10:00","name":"Snack","foods":["Apple",""]}"""
        // A named meal with no reader field yields reader 1, and the blank food is removed. An
        // unnamed meal yields reader 2, and an explicit reader 2 is kept.
        assertEquals(Diet(5, listOf(DietDay(DayOfWeek.MONDAY, listOf(DietMeal("10:00", "Snack", listOf("Apple"))))), 1), DietStore.parse(o(named)))
        assertEquals(2, DietStore.parse(o("""{"when":"10:00","foods":["Apple"]}"""))!!.reader)
        assertEquals(2, DietStore.parse(o(named, ",\"reader\":2"))!!.reader)
        // With no known day left, parse returns null.
        assertNull(DietStore.parse(JSONObject("""{"days":[{"day":"xyz","meals":[]}]}""")))
        prefs.edit().putString("diet", o(named).toString()).commit()
        // A stored reader-1 plan is dropped on load: null is returned and the "diet" key removed.
        assertNull(DietStore.load(ctx))
        assertFalse(prefs.contains("diet"))
        prefs.edit().putString("diet", "{broken").commit()
        // Unparsable JSON also gives null, but the key is kept.
        assertNull(DietStore.load(ctx))
        assertTrue(prefs.contains("diet"))
        // The same JSON passed through save() loads back, unlike the hand-written string stored
        // above.
        DietStore.save(ctx, o(named))
        assertEquals("Snack", DietStore.load(ctx)!!.days[0].meals[0].name)
    }

    @Test fun appointmentsGoneOncePassed() {
        val now = LocalDateTime.of(2025, 3, 12, 14, 0)
        fun appt(time: String?) = Appt("a", now.toLocalDate(), time, "Dentist", null)
        // At 14:00, appointments at 13:59 and 14:00 are gone.
        assertTrue(agendaGone(appt("13:59"), now))
        assertTrue(agendaGone(appt("14:00"), now))
        // "14h01" is read as 14:01, one minute ahead, so it stays. An appointment with no time is
        // never gone.
        assertFalse(agendaGone(appt("14h01"), now))
        assertFalse(agendaGone(appt(null), now))
    }

    @Test fun mainFoodsSkipSnacksAndFollowParts() {
        // The snacks Merenda and Spuntino are skipped. "12h" counts as an afternoon time and 17:00
        // as evening.
        val meals = listOf(DietMeal("06:00", "Merenda", listOf("Apple")), DietMeal("07:30", null, listOf("Oats")),
            DietMeal("11:00", "Spuntino", listOf("Nuts")), DietMeal("12h", "Pranzo", listOf("Pasta")), DietMeal("17:00", null, listOf("Soup")))
        assertEquals(listOf("Oats"), mainFoods(meals, "morning"))
        assertEquals(listOf("Pasta"), mainFoods(meals, "afternoon"))
        assertEquals(listOf("Soup"), mainFoods(meals, "evening"))
        // If the only meal is a snack, the morning has no main foods.
        assertEquals(emptyList<String>(), mainFoods(meals.take(1), "morning"))
    }
}
