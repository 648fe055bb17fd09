/*
 * Tests MenuActivity and ServerListActivity as MainActivity opens them for a result, and the way
 * Main applies what they return. It also tests the return from another app, which sends a
 * non-subscriber to StartPlanActivity once. openMain reaches Main the way the app does, through a
 * registered user, a launch and LoadingActivity's intent, then stops LoadingActivity so Main is
 * the only started screen. open taps a button and builds the screen from the queued for-result
 * intent. state reads back the finished screen's result.
 */
package com.draririo.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.strongswan.android.logic.VpnStateService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MenuAndServerListTest {
    private lateinit var backend: BackendServer
    private lateinit var vpn: VpnStateService

    @Before
    fun setUp() {
        Host.freshStart()
        backend = Host.backend()
        vpn = Host.vpnService()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * With the default of 0, it runs only the tasks already due, without moving the clock.
     */
    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun openMain(): ActivityController<MainActivity> {
        Host.registeredUser(backend)
        val loading = Host.launch()
        idle(5)
        // Built from the intent LoadingActivity started, so Main gets the same country and host
        // extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(loading.get()).nextStartedActivity).setup()
        // Stopping LoadingActivity leaves Main as the only started screen, which the background
        // checks rely on.
        loading.pause().stop()
        idle()
        return main
    }

    /**
     * Uses the for-result queue, so the intent returned can be matched by receiveResult later.
     */
    private fun <T : Activity> open(main: MainActivity, button: Int, screen: Class<T>): Pair<Intent, ActivityController<T>> {
        main.tap(button)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component?.className)
        return started.intent to Robolectric.buildActivity(screen, started.intent).setup()
    }

    private fun state(activity: Activity): List<Any?> {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val data = shadowOf(activity).resultIntent
        // The result holds country, host, active and time in that order. A missing time reads as
        // -1.
        return listOf(data.getStringExtra("country"), data.getStringExtra("host"),
            data.getBooleanExtra("active", false), data.getLongExtra("time", -1))
    }

    private fun icon(activity: Activity) = shadowOf(activity.findViewById<ImageView>(R.id.safe).drawable).createdFromResId

    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun rows(list: ServerListActivity): List<View> {
        val view = list.findViewById<ListView>(R.id.list)
        // getView with no view to reuse builds each row fresh from the adapter's data, so rows
        // must be read again after a change.
        return (0 until view.adapter.count).map { view.adapter.getView(it, null, view) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.radio() = findViewById<RadioButton>(R.id.radioButton).isChecked
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reads through the decor view so the same View helper works on both rows and screens.
     */
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun menuTogglesTheVpnOpensItsLinksAndReturnsTheStateMainApplies() {
        val main = openMain().get()
        val (_, controller) = open(main, R.id.menu, MenuActivity::class.java)
        val menu = controller.get()
        // The VPN is off when the menu opens, so it shows the unsafe icon.
        assertEquals(R.drawable.unsafe, icon(menu))
        menu.tap(R.id.safe)
        idle()
        assertEquals(R.drawable.safe, icon(menu))
        assertEquals(VpnStateService.State.CONNECTED, vpn.state)
        assertEquals("default.vpn.example", vpn.profile.getString("Address"))
        assertEquals(Host.prefs.getString("username", null), vpn.profile.getString("UserName"))

        for ((button, url) in listOf(R.id.privacy to "https://legal.example/privacy.html", R.id.terms to "https://legal.example/terms.html")) {
            menu.tap(button)
            val web = next(menu)
            assertEquals(WebViewActivity::class.java.name, web.component?.className)
            assertEquals(url, web.getStringExtra("url"))
        }
        menu.tap(R.id.contact)
        // Contact opens a SENDTO intent with a mailto URI.
        next(menu).let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto", it.data?.scheme) }
        menu.tap(R.id.tryFaster)
        assertEquals(PaywallActivity::class.java.name, next(menu).component?.className)
        menu.tap(R.id.restore)
        idle()
        // With no purchase, restore only toasts and leaves subscribed false.
        assertEquals("Nothing to restore", ShadowToast.getTextOfLatestToast())
        assertFalse(Host.prefs.getBoolean("subscribed", true))

        // 3 s of looper time while connected come back as time 3000.
        idle(3)
        menu.tap(R.id.close)
        assertEquals(listOf("Default", "default.vpn.example", true, 3000L), state(menu))
        shadowOf(main).receiveResult(controller.intent, Activity.RESULT_OK, shadowOf(menu).resultIntent)
        assertTrue(main.connected1)
        // Main sets the chronometer base 3000 ms in the past, so the count carries on from the
        // menu.
        assertEquals(3000L, SystemClock.elapsedRealtime() - main.findViewById<Chronometer>(R.id.chronometer).base)
    }

    @Test
    fun menuShowsAndTurnsOffAConnectedVpnRestoresAnApprovedSubscriptionOnceAndBackReturnsTheState() {
        val main = openMain().get()
        main.tap(R.id.Button_First)
        // 8 s lets the connect, the loader and the interstitial all finish before the menu opens.
        idle(8)
        val menu = open(main, R.id.menu, MenuActivity::class.java).second.get()
        assertEquals(R.drawable.safe, icon(menu))
        menu.tap(R.id.safe)
        idle()
        assertEquals(R.drawable.unsafe, icon(menu))
        assertEquals(VpnStateService.State.DISABLED, vpn.state)

        Host.subscribe()
        menu.tap(R.id.restore)
        idle()
        assertEquals("Succesfuly Restored", ShadowToast.getTextOfLatestToast())
        assertTrue(Host.prefs.getBoolean("subscribed", false))
        assertTrue(CurrentServerInfo.getsubscribed)
        // The approved purchase was restored once, so the second restore finds nothing.
        menu.tap(R.id.restore)
        idle()
        assertEquals("Nothing to restore", ShadowToast.getTextOfLatestToast())

        menu.onBackPressed()
        // Back press also returns a result, with active false since the VPN was turned off here.
        assertEquals(listOf("Default", "default.vpn.example", false), state(menu).take(3))
    }

    @Test
    fun serverListShowsTheLoadedServersTakesAFreeOneInPlaceAndSendsPremiumToThePaywall() {
        val main = openMain().get()
        val (intent, controller) = open(main, R.id.changeServer, ServerListActivity::class.java)
        val list = controller.get()
        var rows = rows(list)
        // Six rows. The nameless first entry of the seven loaded servers is left out.
        assertEquals(listOf("Default", "Germany", "Netherlands", "United States", "Japan", "France"), rows.map { it.text(R.id.currentCountry) })
        assertEquals(listOf(true, false, false, false, false, false), rows.map { it.shown(R.id.iconglobe) })
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", rows[2].text(R.id.iconglobeFlag))
        // For a non-subscriber, crowns mark Germany, United States and Japan.
        assertEquals(listOf(false, true, false, true, true, false), rows.map { it.shown(R.id.crown) })
        assertEquals(listOf(true, false, false, false, false, false), rows.map { it.radio() })

        // A free server becomes current in place, and the list stays open.
        rows[2].tap(R.id.changeServer)
        assertEquals("nl1.vpn.example", CurrentServerInfo.getCurrentServer.getString("host"))
        assertFalse(list.isFinishing)
        rows = rows(list)
        assertEquals(listOf(false, false, true, false, false, false), rows.map { it.radio() })
        // A premium server opens the paywall and leaves the current server unchanged.
        rows[1].tap(R.id.changeServer)
        assertEquals(PaywallActivity::class.java.name, next(list).component?.className)
        assertEquals("nl1.vpn.example", CurrentServerInfo.getCurrentServer.getString("host"))

        list.onBackPressed()
        assertEquals(listOf("Netherlands", "nl1.vpn.example", false), state(list).take(3))
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        assertEquals("Netherlands", main.text(R.id.currentCountry))
        assertEquals("nl1.vpn.example", main.text(R.id.currentIP))
    }

    @Test
    fun aSubscribersListDropsDefaultAndAPremiumChoiceReconnectsMainOnIt() {
        // Bought before openMain, so the whole flow sees a subscriber.
        Host.subscribe()
        val main = openMain().get()
        main.tap(R.id.Button_First)
        idle(8)
        val (intent, controller) = open(main, R.id.changeServer, ServerListActivity::class.java)
        val list = controller.get()
        val rows = rows(list)
        // Default is dropped, no row has a crown, and Germany, the first row, is checked.
        assertEquals(listOf("Germany", "Netherlands", "United States", "Japan", "France"), rows.map { it.text(R.id.currentCountry) })
        assertTrue(rows.none { it.shown(R.id.crown) })
        assertEquals(listOf(true, false, false, false, false), rows.map { it.radio() })

        // Japan finishes the list at once, with changedServer and country code JP in the result.
        rows[3].tap(R.id.changeServer)
        assertEquals(listOf("Japan", "jp1.vpn.example", true), state(list).take(3))
        val data = shadowOf(list).resultIntent
        assertTrue(data.getBooleanExtra("changedServer", false))
        assertEquals("JP", data.getStringExtra("countryCode"))
        val states = mutableListOf<VpnStateService.State>()
        // Registered before the result so every state change Main causes is recorded.
        vpn.registerListener { states += vpn.state }
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, data)
        idle()
        // Main disconnects and then connects again, ending on the chosen server.
        assertEquals(listOf(VpnStateService.State.DISABLED, VpnStateService.State.CONNECTING, VpnStateService.State.CONNECTED), states)
        assertEquals("jp1.vpn.example", vpn.profile.getString("Address"))
        assertEquals("\uD83C\uDDEF\uD83C\uDDF5", main.text(R.id.flagCountry))
        assertEquals("Japan", main.text(R.id.currentCountry))
    }

    /** [screen], the app's only started one, goes under another app and back, then pauses and resumes within the app. */
    private fun backFromAnotherApp(screen: ActivityController<out Activity>): Pair<Intent?, Intent?> {
        // Clears earlier starts so first and second reflect only the return.
        shadowOf(screen.get()).clearNextStartedActivities()
        Host.otherAppOnTop(screen)
        // Restart and resume are the return from the other app. The pause and resume after it stay
        // within the app, and what they start is returned second.
        screen.restart().resume()
        val first = next(screen.get())
        screen.pause().resume()
        return first to next(screen.get())
    }

    /** Menu and server list over Main in turn, then Main, each alone started as Android leaves the app. */
    private fun eachScreenBackFromAnotherApp(check: (Pair<Intent?, Intent?>) -> Unit) {
        val main = openMain()
        for ((button, screen) in listOf(R.id.menu to MenuActivity::class.java, R.id.changeServer to ServerListActivity::class.java)) {
            val covering = open(main.get(), button, screen).second
            // Main is stopped so the covering screen is the only started one.
            main.pause().stop()
            check(backFromAnotherApp(covering))
            covering.pause()
            // Main comes back to the front before the covering screen is stopped and destroyed, so
            // Main is started again for the next round.
            main.restart().resume()
            covering.stop().destroy()
        }
        // Last, Main alone goes under another app.
        check(backFromAnotherApp(main))
    }

    @Test
    fun mainMenuAndServerListSendANonSubscriberBackFromAnotherAppToThePlanOnce() {
        eachScreenBackFromAnotherApp { (first, second) ->
            assertEquals(StartPlanActivity::class.java.name, first?.component?.className)
            assertTrue(first!!.getBooleanExtra("fromBackground", false))
            assertNull(second)
        }
    }

    @Test
    fun aSubscriberBackFromAnotherAppStaysPut() {
        Host.subscribe()
        // A subscriber is never sent anywhere, on either return.
        eachScreenBackFromAnotherApp { assertEquals(null to null, it) }
    }

    @Test
    fun turningTheScreenOffAndOnIsNoLeaving() {
        val main = openMain()
        val power = shadowOf(Host.app.getSystemService(PowerManager::class.java))
        shadowOf(main.get()).clearNextStartedActivities()
        // Not interactive while stopping, so the app treats the stop as the screen turning off.
        power.setIsInteractive(false)
        main.pause().stop()
        power.setIsInteractive(true)
        main.restart().resume()
        // Nothing is started when the screen comes back.
        assertNull(next(main.get()))
    }
}
