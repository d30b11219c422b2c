package ch.bridania.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import com.google.android.gms.fitness.FitnessLocal
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HealthTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is a getter, not a stored value, so the shadow is fetched on each use; tests use it to
     * grant permissions and to read the activities the app started.
     */
    private val app get() = shadowOf(ctx as Application)
    /**
     * Titles of two news items from the stub server: salt is listed as soon as the news loads,
     * while fruit only shows under the Food topic or among favourites.
     */
    private val salt = "Less salt, lower blood pressure"
    private val fruit = "Five portions of fruit and vegetables"

    /**
     * Returns 0 when nothing matches, whereas onNodeWithText would fail on zero or several
     * matches, so tests can assert absence and duplicates.
     */
    private fun count(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().size
    /**
     * Polls for up to 10 s until the text appears and throws on timeout.
     */
    private fun wait(s: String) = compose.waitUntil(10_000) { count(s) > 0 }
    private fun click(s: String) = compose.onNodeWithText(s).performClick()

    /**
     * Host.setUp runs before Host.signIn, and the sign-in result is passed back to the caller.
     */
    private fun signIn(): String { Host.setUp(ctx); return Host.signIn(ctx) }

    /** MainActivity unlocked and on the Health tab (Home's news tile), the news loaded. */
    private fun health(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        Host.unlock(compose)
        click(ctx.getString(R.string.home_tips_text))
        // Waiting for the salt item means the news fetch has finished before any test starts
        // counting nodes.
        wait(salt)
    }

    /**
     * The first launch opens Food and stars the fruit item, so it shows twice (topic and
     * favourites). The second launch starts with topics closed, so only the favourite shows;
     * unstarring it leaves the empty-favourites text and no stored ids.
     */
    @Test fun newsByTopicStarredAndUnstarred() {
        signIn()
        val star = hasContentDescription(ctx.getString(R.string.health_star))
        health().use {
            assertEquals(0, count(fruit))
            click("Food")
            assertEquals(1, count(fruit))
            // The combined matcher must hit exactly one node, the fruit item's unstarred toggle;
            // otherwise performClick fails.
            compose.onNode(star and isOff()).performClick()
            // Lets recomposition settle so that the count reflects the new favourite.
            compose.waitForIdle()
            assertEquals(2, count(fruit))   // in its topic and in the favourites
        }
        // Between launches the favourite is stored as a pair of news item and source: id n3,
        // source name Health Office.
        assertEquals(listOf("n3" to "Health Office"), NewsFavs.all(ctx).map { it.first.id to it.second.name })
        health().use {
            assertEquals(1, count(fruit))   // topics closed: only the favourite
            compose.onNode(star and isOn()).performClick()
            compose.waitForIdle()
            assertEquals(0, count(fruit))
            assertEquals(1, count(ctx.getString(R.string.health_favs_empty)))
        }
        assertTrue(NewsFavs.ids(ctx).isEmpty())
    }

    /**
     * Walks the view tree depth first and collects every WebView, so the test can find the reader
     * inside the activity's decor view.
     */
    private fun View.webViews(): List<WebView> =
        if (this is WebView) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.webViews() }?.toList().orEmpty()

    @Test fun framablePageInReaderDeniedInBrowser() {
        signIn()
        health().use { run ->
            click(salt)
            wait(ctx.getString(R.string.health_source, "Health Office"))
            // single() also asserts that exactly one WebView exists, and the shadow reports the
            // URL it last loaded.
            run.onActivity { a ->
                assertEquals(StubServer.base + "/news/salt-and-pressure", shadowOf(a.window.decorView.webViews().single()).lastLoadedUrl)
            }
            // Null means no intent left the app: the salt page stayed in the reader.
            assertNull(app.peekNextStartedActivity())
            compose.onNodeWithContentDescription(ctx.getString(R.string.close)).performClick()
            click("Exercise")
            click("A daily walk counts")
            // The intent is started asynchronously after the click, so the test polls for it
            // before taking it off the queue.
            compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
            val sent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(StubServer.base + "/news/walk-daily", sent.dataString)
            // The salt title appears once, in the list, which shows that the walk article did not
            // open a reader over it.
            assertEquals(1, count(salt))   // the list, no reader
        }
    }

    @Test fun stepsOfTheLastDaysShownAndShared() {
        signIn()
        // Grants step access, installs the mail package so its share option is offered, and sets
        // stepsSince six days back in the battito prefs. commit() writes the prefs synchronously,
        // before the launch reads them.
        app.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gm" })
        val today = LocalDate.now()
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).edit().putString("stepsSince", today.minusDays(6).toString()).commit()
        // Epoch ms of hour h on day d in the device zone, so that the samples fall inside the
        // local-day buckets.
        fun at(d: LocalDate, h: Int) = d.atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Yesterday 3000 + 1234 = 4234, three days ago 812, and today 57 taken two seconds ago;
        // LocalRecordingClient sums the samples per bucket.
        FitnessLocal.samples = listOf(at(today.minusDays(1), 9) to 3000, at(today.minusDays(1), 18) to 1234,
            at(today.minusDays(3), 12) to 812, System.currentTimeMillis() - 2000 to 57)
        health().use {
            // Yesterday's total is shown with a grouping separator.
            wait("4,234")
            assertEquals(1, count("812"))
            assertEquals(1, count(ctx.getString(R.string.health_steps_day, "57")))
            // last(ctx, 2) ends today, so it returns yesterday and today with their summed steps.
            assertEquals(listOf(today.minusDays(1) to 4234, today to 57), StepsLog.last(ctx, 2))
            click(ctx.getString(R.string.steps_report_share))
            click(ctx.getString(R.string.share_mail_sub))
            compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
            val sent = app.nextStartedActivity
            assertEquals(Intent.ACTION_SEND to "com.google.android.gm", sent.action to sent.`package`)
            // Sharing writes the report to reports/steps_<today>.pdf in the cache, and the file
            // must not be empty.
            assertTrue(File(ctx.cacheDir, "reports/steps_$today.pdf").length() > 0)
        }
    }

    /**
     * ownLink needs https and a host equal to a list entry or one of its subdomains; it trims the
     * URL, ignores case and accepts an explicit 443. framingAllowed allows framing when there are
     * no headers, when the CSP has no frame-ancestors, or when frame-ancestors is *. It denies on
     * DENY or SAMEORIGIN (leading space trimmed) and on a restricted frame-ancestors list.
     */
    @Test fun ownLinksAndFraming() {
        val who = listOf("who.int")
        assertTrue(NewsLogic.ownLink("https://www.who.int/news/1", who))
        assertTrue(NewsLogic.ownLink(" https://WHO.int:443/x?y ", who))
        // Rejected in turn: plain http, a host that only ends in the name, a host that only starts
        // with it, and the name placed as userinfo before another host.
        for (u in listOf("http://who.int/x", "https://evilwho.int/", "https://who.int.evil.com/", "https://who.int@evil.com/"))
            assertFalse(u, NewsLogic.ownLink(u, who))
        assertTrue(NewsLogic.framingAllowed(null, null))
        assertTrue(NewsLogic.framingAllowed("", "default-src 'self'"))
        assertTrue(NewsLogic.framingAllowed(null, "default-src 'self'; frame-ancestors *"))
        assertFalse(NewsLogic.framingAllowed(" DENY", null))
        assertFalse(NewsLogic.framingAllowed("SAMEORIGIN", null))
        assertFalse(NewsLogic.framingAllowed(null, "default-src *; frame-ancestors 'self' https://a.org"))
    }

    /**
     * Seven values saved 405 days back cover days 405 to 399 ago. Days 405 to 401 are dropped and
     * read as null, while 400 and 399 keep 6 and 7. Days in between read as null, and saved nulls
     * stay null rather than 0. In total 5 + 2 + 392 + 7 = 406 entries.
     */
    @Test fun stepsLogKeeps400DaysAndNullForUnknown() {
        val today = LocalDate.now()
        StepsLog.save(ctx, today.minusDays(405), listOf(1, 2, 3, 4, 5, 6, 7))
        StepsLog.save(ctx, today.minusDays(6), listOf(null, 0, 3, null, 5, 6, 7))
        val want = List(5) { null } + listOf(6, 7) + List(392) { null } + listOf(null, 0, 3, null, 5, 6, 7)
        assertEquals(want, StepsLog.last(ctx, 406).map { it.second })
        // Without a count, last() still ends on today.
        assertEquals(today, StepsLog.last(ctx).last().first)
    }
}
