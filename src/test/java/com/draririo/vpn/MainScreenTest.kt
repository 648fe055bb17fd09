/*
 * Tests MainActivity against a local backend and a VpnStateService that Host registers for
 * binding. Host's listener adds a VPN network when the service is CONNECTED and removes it when
 * the service is DISABLED, which is what vpnActive sees. The tests cover connect and disconnect
 * through the service, the progress loader with and without an ad, the server and flag shown from
 * an intent or CurrentServerInfo, the hidden logo taps, the result from the menu, connecting with
 * no network, and a failed connect.
 */
package com.draririo.vpn

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.logic.VpnStateService.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var backend: BackendServer
    private lateinit var vpn: VpnStateService
    /**
     * A getter, so each use takes the shadow of the main looper current in this test's sandbox.
     */
    private val looper get() = shadowOf(getMainLooper())

    @Before
    fun setUp() {
        Host.freshStart()
        backend = Host.backend()
        vpn = Host.vpnService()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * setup runs create, start and resume. The idle then runs whatever those posted before any
     * assertion.
     */
    private fun main(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { looper.idle() }

    /**
     * A server Bundle with the keys the screen reads. remoteIdentifier is built from the host, for
     * example "id.nl1.vpn.example".
     */
    private fun server(name: String, host: String, country: String) = Bundle().apply {
        putString("name", name); putString("host", host); putString("country", country)
        putString("remoteIdentifier", "id.$host")
    }

    /**
     * Steps the clock 10 ms at a time and stops only once the text reads exactly "100%". This
     * keeps the 2 s interstitial checks measured from that moment.
     */
    private fun loaderAt100(main: MainActivity) {
        val percents = main.findViewById<TextView>(R.id.percents)
        while (percents.text.toString() != "100%") looper.idleFor(Duration.ofMillis(10))
    }

    /**
     * createdFromResId tells which drawable resource the button's image was loaded from.
     */
    private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId
    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun connectHandsTheProfileToTheVpnShowsTheLoaderAndASecondTapDisconnects() {
        // Launching first stores the username, password and server list that the VPN profile is
        // built from.
        Host.launch()
        val main = main()
        main.findViewById<View>(R.id.Button_First).performClick()
        assertTrue(visible(main, R.id.circularProgressBar))
        assertFalse(visible(main, R.id.safe))
        looper.idleFor(Duration.ofMillis(50))
        val profile = vpn.profile
        assertEquals("default.vpn.example", profile.getString("Address"))
        assertEquals("Default", profile.getString("Name"))
        assertEquals(Host.prefs.getString("username", null), profile.getString("UserName"))
        assertEquals(Host.prefs.getString("password", null), profile.getString("Password"))
        assertEquals("default.vpn.example", profile.getString("RemoteId"))
        assertEquals(State.CONNECTED, vpn.state)
        assertTrue(MainActivity.connection)
        // True because the CONNECTED state made Host's listener add a VPN network.
        assertTrue(main.vpnActive(main))

        loaderAt100(main)
        assertFalse(visible(main, R.id.safe)) // the interstitial shows for 2 s
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(visible(main, R.id.safe))
        assertFalse(visible(main, R.id.circularProgressBar))
        assertTrue(visible(main, R.id.chronometer))
        assertEquals(R.drawable.safe, icon(main.safe))
        assertEquals(R.drawable.vpnoff, icon(main.connectButton))
        // The timer has been counting since connect, at least 5000 by the time the loader and
        // interstitial are done.
        assertTrue(Timer.getTime >= 5000)

        main.findViewById<View>(R.id.safe).performClick()
        looper.idle()
        assertEquals(State.DISABLED, vpn.state)
        // The DISABLED state removed the VPN network, so vpnActive turns false.
        assertFalse(main.vpnActive(main))
        assertTrue(visible(main, R.id.connectedOrNot))
        assertEquals(R.drawable.unsafe, icon(main.safe))
        assertEquals(R.drawable.vpnon, icon(main.connectButton))
        val stoppedAt = Timer.getTime
        looper.idleFor(Duration.ofSeconds(3))
        // After disconnect, Timer stays where it stopped even as 3 s pass.
        assertEquals(stoppedAt, Timer.getTime)
    }

    @Test
    fun withoutAnAdTheLoaderGivesTheScreenBackAtOnce() {
        CurrentServerInfo.setCurrentServer(server("Netherlands", "nl1.vpn.example", "NL"))
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)
        // Main is created with no active network, and the network is restored before connect(), so
        // only connect's own network check sees it.
        val network = cm.activeNetworkInfo
        Host.offline()
        val main = main()
        shadowOf(cm).setActiveNetworkInfo(network)
        main.connect()
        loaderAt100(main)
        // Visible as soon as the loader reaches 100%, with no 2 s wait.
        assertTrue(visible(main, R.id.safe)) // at once, where an ad holds it for 2 s
        assertFalse(visible(main, R.id.circularProgressBar))
    }

    @Test
    fun showsTheServerFromTheIntentOrFromCurrentServerInfo() {
        CurrentServerInfo.setCurrentServer(server("Netherlands", "nl1.vpn.example", "NL"))
        val stored = main()
        assertEquals("Netherlands", stored.currentCountry.text.toString())
        assertEquals("nl1.vpn.example", stored.currentIP.text.toString())
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", stored.flagCountry.text.toString())
        // A named country shows its flag and hides the globe icon. Only "Default" shows the globe,
        // as checked below.
        assertFalse(visible(stored, R.id.iconglobe))

        val given = main(Intent(Host.app, MainActivity::class.java)
            .putExtra("country", "United States").putExtra("host", "us1.vpn.example").putExtra("countryCode", "us"))
        assertEquals("United States", given.currentCountry.text.toString())
        assertEquals("us1.vpn.example", given.currentIP.text.toString())
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", given.flagCountry.text.toString())

        val default = main(Intent(Host.app, MainActivity::class.java).putExtra("country", "Default"))
        assertTrue(visible(default, R.id.iconglobe))
        assertFalse(visible(default, R.id.flagCountry))
    }

    @Test
    fun toFlagEmojiMapsTwoLettersOnly() {
        // with gives the scope in which toFlagEmoji, MainActivity's extension, can be called.
        with(main()) {
            assertEquals("\uD83C\uDDE9\uD83C\uDDEA", "de".toFlagEmoji())
            // Input that is not exactly two letters comes back unchanged, whether it has three
            // letters or a digit.
            assertEquals("DEU", "DEU".toFlagEmoji())
            assertEquals("1A", "1A".toFlagEmoji())
        }
    }

    @Test
    fun elevenTapsOnTheLogoStoreAdmobdebugAndTheAdsThenToast() {
        val main = main()
        // Ten taps change nothing; the eleventh stores admobdebug.
        repeat(10) { main.findViewById<View>(R.id.logo).performClick() }
        assertFalse(Host.prefs.getBoolean("admobdebug", false))
        main.findViewById<View>(R.id.logo).performClick()
        assertTrue(Host.prefs.getBoolean("admobdebug", false))
        ShadowToast.reset()
        // A new MainActivity reads admobdebug and shows at least two toasts.
        main()
        assertTrue(ShadowToast.shownToastCount() >= 2)
        assertTrue(ShadowToast.getLatestToast() != null)
    }

    @Test
    fun menuResultAppliesStateAndTime() {
        val main = main()
        val data = Intent().putExtra("country", "Japan").putExtra("host", "jp1.vpn.example")
            .putExtra("active", true).putExtra("time", 90_000L)
        main.findViewById<View>(R.id.menu).performClick()
        // receiveResult hands the data to the request that the menu tap started.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, data)
        assertTrue(main.connected1)
        assertTrue(visible(main, R.id.chronometer))
        assertEquals(R.drawable.safe, icon(main.safe))
        assertEquals("Japan", main.currentCountry.text.toString())
        assertEquals("jp1.vpn.example", main.currentIP.text.toString())

        main.findViewById<View>(R.id.menu).performClick()
        // An empty intent reads active as false, so Main returns to the disconnected look.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent())
        assertFalse(main.connected1)
        assertEquals(R.drawable.unsafe, icon(main.safe))
        assertTrue(visible(main, R.id.connectedOrNot))
    }

    @Test
    fun connectWithoutANetworkOnlyToasts() {
        CurrentServerInfo.setCurrentServer(server("Netherlands", "nl1.vpn.example", "NL"))
        val main = main()
        // Offline only after Main is created, so the network check inside connect fails.
        Host.offline()
        main.connect()
        looper.idle()
        assertEquals("Error while get Internet Connection.", ShadowToast.getTextOfLatestToast())
        // No profile was handed to the service.
        assertNull(vpn.profile)
        assertFalse(main.connected1)
    }

    @Test
    fun aFailedConnectIsLoggedAndLeavesTheConnectionUnset() {
        // An empty Bundle has no host, so the service's lookup fails, and the app logs that error
        // under the tag "roma".
        CurrentServerInfo.setCurrentServer(Bundle())
        main().connect()
        looper.idle()
        assertEquals(VpnStateService.ErrorState.LOOKUP_FAILED, vpn.errorState)
        assertTrue(ShadowLog.getLogsForTag("roma").any { it.msg == "LOOKUP_FAILED" })
        assertFalse(MainActivity.connection)
    }
}
