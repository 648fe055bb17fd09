/*
 * Drives the first screen, LoadingActivity, through whole launches under Robolectric with the Host
 * helpers. Before each test, Host.freshStart clears state kept between tests and Host.backend
 * starts a local server whose URL is written into preferences; the server is stopped after the
 * test. The tests check first-launch registration, the loaded server list, the billing attributes,
 * and the server a later launch hands to MainActivity for free and subscribed users. They also
 * check that an unsubscribe is reported once, that an offline launch does nothing and never blocks
 * the main thread, and that a failed registration is retried.
 */
package com.draririo.vpn

import android.os.Looper.getMainLooper
import android.view.View
import backend.BackendServer
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.schedule

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * lateinit and reassigned in the retry test, so tearDown stops whichever server is current.
     */
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        Host.freshStart()
        backend = Host.backend()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * nextStartedActivity removes the intent it returns from the queue, so a second call sees the
     * next start, or null. It returns the country and host extras as a pair.
     */
    private fun startedMain(activity: LoadingActivity): Pair<String?, String?> {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra("country") to intent.getStringExtra("host")
    }

    @Test
    fun firstLaunchRegistersLoadsServersAndContinuesToMain() {
        val activity = Host.launch().get()
        val username = Host.prefs.getString("username", null)
        assertNotNull(backend.events(username))
        assertNotNull(Host.prefs.getString("password", null))
        assertFalse(Host.prefs.getBoolean("IsFirstLaunch", true))
        assertEquals(username, Purchases.sharedInstance.appUserID)
        assertEquals(Host.prefs.getString("userId", null), Purchases.sharedInstance.attributes["appmetrica_device_id"])
        assertNotNull(Purchases.sharedInstance.attributes["gpsAdId"])
        assertEquals("Default", CurrentServerInfo.getCurrentServer.getString("name"))
        // Seven entries. The first Bundle has no name, so the default "" stands in its place,
        // followed by the six named servers.
        assertEquals(listOf("", "Default", "Germany", "Netherlands", "United States", "Japan", "France"),
            CurrentServerInfo.getServerList.map { it.getString("name", "") })

        // idleFor moves the looper's fake clock forward and runs every task due in that span.
        // After 6 s, the accept button has faded fully in.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        val accept = activity.findViewById<View>(R.id.accept)
        assertEquals(1f, accept.alpha)
        accept.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.circularProgressBar).visibility)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        // 5 s after the tap, the flag is still 0. Two more seconds, matching the interstitial's 2
        // s, turn it to 1.
        assertEquals(0, activity.flag) // the loaded interstitial shows for 2 s
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, activity.flag)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.checkCompleted).visibility)
        // The first tap only runs the check, so nothing has been started yet. The second tap below
        // starts MainActivity.
        assertNull(shadowOf(activity).nextStartedActivity)
        accept.performClick()
        assertEquals("Default" to "default.vpn.example", startedMain(activity))
    }

    @Test
    fun laterLaunchOpensMainWithTheFreeDefaultServer() {
        Host.registeredUser(backend)
        val activity = Host.launch().get()
        // Gives the delayed start of MainActivity time to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("Default" to "default.vpn.example", startedMain(activity))
        assertEquals(7, CurrentServerInfo.getServerList.size)
    }

    @Test
    fun laterLaunchOfASubscriberOpensMainWithThePremiumDefaultServer() {
        Host.registeredUser(backend)
        // Bought before launch, so the launch already sees the subscription. It then stores
        // subscribed and picks Germany instead of Default.
        Host.subscribe()
        val activity = Host.launch().get()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(Host.prefs.getBoolean("subscribed", false))
        assertEquals("Germany" to "de1.vpn.example", startedMain(activity))
    }

    @Test
    fun aBoughtUserNoLongerSubscribedIsReportedOnce() {
        val username = Host.registeredUser(backend)
        Host.prefs.edit().putBoolean("bought", true).commit()
        // Two launches, yet the backend records exactly one unsubscribe. The first launch clears
        // bought, so the second has nothing left to report.
        Host.launch()
        Host.launch()
        assertEquals(listOf("unsubscribe"), backend.events(username))
        assertFalse(Host.prefs.getBoolean("bought", true))
    }

    @Test
    fun offlineLaunchAsksToRestoreTheConnectionAndLoadsNothing() {
        Host.offline()
        val activity = Host.launch().get()
        assertEquals("Error while get Internet Connection. Please, restore your connection and re-launch the application.",
            ShadowToast.getTextOfLatestToast())
        // NEW means the worker thread was created but never started.
        assertEquals(Thread.State.NEW, activity.thread.state)
        // Still the single empty Bundle that freshStart left, so nothing was loaded.
        assertEquals(1, CurrentServerInfo.getServerList.size)

        // A later launch waits for the worker without holding the main thread. Were it held, only
        // the worker's flag, set here after 8 s, would free it, and MainActivity would open.
        Host.registeredUser(backend)
        // Built but not yet set up, so the timer thread can already reach the activity when setup
        // runs.
        val later = Robolectric.buildActivity(LoadingActivity::class.java)
        val worker = java.util.Timer().apply { schedule(8_000) { later.get().startApplication = true } }
        later.setup()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Cancelled before the assertion so the flag cannot be set afterwards, during this test or
        // a later one.
        worker.cancel()
        assertNull(shadowOf(later.get()).nextStartedActivity)
    }

    @Test
    fun aFailedRegistrationIsRetriedOnTheNextLaunch() {
        // With the backend stopped, the registration request fails and nothing is stored.
        backend.stop()
        Host.launch()
        assertNull(Host.prefs.getString("username", null))
        assertTrue(Host.prefs.getBoolean("IsFirstLaunch", true))
        // A new server on a new port. Host.backend rewrites the stored URLs, and the field is
        // updated so tearDown stops this one.
        backend = Host.backend()
        Host.launch()
        assertNotNull(backend.events(Host.prefs.getString("username", null)))
    }
}
