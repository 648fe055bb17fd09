package com.draririo.vpn

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper.getMainLooper
import backend.BackendServer
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchasePackageWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.logic.VpnStateService
import java.net.URL

/** The host's part under Robolectric, done as Android would do it; never the app's code. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("UserData", Context.MODE_PRIVATE)
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val vpnNetwork = ShadowNetwork.newInstance(1234)

    /** App state that outlives one test in Robolectric's sandbox, back to a fresh start. */
    fun freshStart() {
        IpSecVPN::class.java.getDeclaredField("single_instance").apply { isAccessible = true }.set(null, null)
        CurrentServerInfo.serverList = arrayOf(Bundle())
        CurrentServerInfo.setCurrentServer(Bundle())
        CurrentServerInfo.setsubscribed(false)
        MainActivity.connection = false
        Timer.timerStop()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        for (network in cm.allNetworks) {
            if (cm.getNetworkCapabilities(network) == null) {
                connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
            }
        }
    }

    /** The backend stand-in, with the app's settings pointed at it. */
    fun backend(): BackendServer = BackendServer.start().also {
        prefs.edit().putString("backendUrl", it.url()).putString("serviceUrl", it.url()).commit()
    }

    /**
     * The user has consented to the VPN, and the VPN stand-in is registered for binding; a
     * CONNECTED tunnel shows as a VPN network.
     */
    fun vpnService(): VpnStateService {
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.setupService(VpnStateService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnStateService::class.java), service.onBind(null))
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        service.registerListener {
            when (service.state) {
                VpnStateService.State.CONNECTED -> {
                    connectivity.addNetwork(vpnNetwork, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
                    connectivity.setNetworkCapabilities(vpnNetwork, ShadowNetworkCapabilities.newInstance().also {
                        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    })
                }
                VpnStateService.State.DISABLED -> connectivity.removeNetwork(vpnNetwork)
                else -> {}
            }
        }
        return service
    }

    /** Opens the launcher and lets the worker, started by the restore callback, finish. */
    fun launch(): ActivityController<LoadingActivity> {
        val controller = Robolectric.buildActivity(LoadingActivity::class.java).setup()
        shadowOf(getMainLooper()).idle()
        controller.get().thread.join(10_000)
        shadowOf(getMainLooper()).idle()
        return controller
    }

    /** A user the backend registered, stored as a later launch finds it. */
    fun registeredUser(backend: BackendServer): String {
        val user = JSONObject(URL(backend.url() + "/register?type=1").readText())
        prefs.edit().putBoolean("IsFirstLaunch", false)
            .putString("username", user.getString("username"))
            .putString("password", user.getString("password")).commit()
        return user.getString("username")
    }

    /** The store approves, and the user buys a subscription, as the billing stand-in's own caller. */
    fun subscribe() {
        Purchases.sharedInstance.storeApprovesPurchases = true
        Purchases.sharedInstance.getOfferings { offerings ->
            Purchases.sharedInstance.purchasePackageWith(Robolectric.buildActivity(LoadingActivity::class.java).get(),
                offerings.current!!.availablePackages[1]) { _, _ -> }
        }
        shadowOf(getMainLooper()).idle()
    }

    fun offline() = connectivity.setActiveNetworkInfo(null)

    /** Another app comes on top of [screen], this app's only started one: it pauses and stops. */
    fun otherAppOnTop(screen: ActivityController<out Activity>) {
        screen.pause().stop()
    }
}
