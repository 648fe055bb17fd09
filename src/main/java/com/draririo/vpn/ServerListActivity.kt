/*
 * Shows a server list screen with an optional banner ad, a connect toggle and a paywall button,
 * and hands the current server state back to the caller on exit. onCreate reads servers from
 * CurrentServerInfo, copies five fields per server into parallel arrays, drops leading entries and
 * feeds Server objects to a ServerListAdapter. The safe button calls connect, which either
 * disconnects or builds a password profile bundle for IpSecVPN, then updates CurrentServerInfo and
 * Timer to match the icon. Both the back button and system back put country, host, VPN state and
 * timer value into a RESULT_OK intent and finish. onStop and onResume share wasPaused to send
 * non-subscribers to StartPlanActivity after a return from the background.
 */
package com.draririo.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.BaseContextWrappingDelegate
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class ServerListActivity : AppCompatActivity() {

    private lateinit var tryFaster: ImageButton
    lateinit var mAdView: AdView
    lateinit var safe: ImageButton
    private lateinit var serversList: ArrayList<Server>
    private lateinit var backButton: ImageButton
    private lateinit var sPref : SharedPreferences
    /**
     * Set by onStop and cleared at the end of every onResume, so it lasts for one stop and resume
     * cycle at most.
     */
    var wasPaused = false
    @SuppressLint("VisibleForTests")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sPref = getSharedPreferences("UserData", Context.MODE_PRIVATE)

        setContentView(
            R.layout.activity_server_list
        )


        // Ads are set up only when the launching intent does not carry adMobError set to true.
        // Otherwise mAdView is never assigned, and reading it would throw.
        if (!(this.intent.getBooleanExtra("adMobError", false))) {
            MobileAds.initialize(this) {}
            val adRequest = AdRequest.Builder().build()
            mAdView = findViewById(R.id.adView)
            mAdView.loadAd(adRequest)
            // Each callback only shows a toast, and only while the admobdebug preference is true.
            // With that flag off, the listener has no visible effect.
            mAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(
                            this@ServerListActivity,
                            "Banner Loaded ${mAdView.accessibilityLiveRegion}  ${mAdView.accessibilityNodeProvider}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(
                            this@ServerListActivity,
                            "Banner error ${adError.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                override fun onAdOpened() {
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(
                            this@ServerListActivity,
                            "Banner opened ",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                override fun onAdClicked() {
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(
                            this@ServerListActivity,
                            "Banner clicked",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                override fun onAdClosed() {
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(this@ServerListActivity, "Ad closed", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }

        backButton = findViewById(R.id.back)
        safe = findViewById(R.id.safe)
        tryFaster = findViewById(R.id.tryFaster)
        if (sPref.getBoolean("subscribed", false)){
            // INVISIBLE hides the paywall button for subscribers but keeps its space in the
            // layout.
            tryFaster.visibility = View.INVISIBLE
        }

        backButton.setOnClickListener {
            // The button drops to 0.2 alpha, then returns to full alpha over 100 ms after a 100 ms
            // delay. Each animate() call returns this view's one animator, so the settings add up
            // before start().
            backButton.alpha = 0.2f
            backButton.animate()
                .setInterpolator(LinearInterpolator()).duration = 100
            backButton.animate().alpha(1f).duration = 100
            backButton.animate().startDelay = 100
            backButton.animate().start()
            // The caller gets the current server's name as country, its host, whether any network
            // has VPN transport, and the timer reading.
            setResult(
                RESULT_OK, Intent()
                    .putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
                    .putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
                    .putExtra("active", vpnActive(MainApplication.context))
                    .putExtra("time", Timer.getTime)
            )
            finish()
        }
        var servers = CurrentServerInfo.getServerList

        var hosts = arrayOf<String>()
        var names = arrayOf<String>()
        var ids = arrayOf<String>()
        var isFree = arrayOf<String>()
        var countries = arrayOf<String>()

        // Bundle.getString is nullable, as the SDK declares it: a missing key reads "null".
        // These five arrays run in parallel: index i in each one belongs to the same server. Any
        // trim must be applied to all five alike.
        for (i in 0..servers.lastIndex) {
            hosts += (servers[i].getString("host") as String?).toString()
            names += (servers[i].getString("name") as String?).toString()
            ids += (servers[i].getString("remoteIdentifier") as String?).toString()
            isFree += (servers[i].getString("isFree") as String?).toString()
            countries += (servers[i].getString("country") as String?).toString()
        }

        // The first entry of the server list is not shown
        hosts = hosts.copyOfRange(1, hosts.size)
        names = names.copyOfRange(1, names.size)
        ids = ids.copyOfRange(1, ids.size)
        isFree = isFree.copyOfRange(1, isFree.size)
        countries = countries.copyOfRange(1, countries.size)
        serversList = ArrayList<Server>()
        // Subscribers don't see the default server
        if (sPref.getBoolean("subscribed", false)  && names.isNotEmpty()) {
            // Only the first remaining entry is checked. Example: names [X, Default, B] become
            // [Default, B] after the first trim, then [B] for a subscriber. For a non-subscriber
            // they stay [Default, B].
            if (names[0] == "Default" || names[0] == "Default server") {
                hosts = hosts.copyOfRange(1, hosts.size)
                names = names.copyOfRange(1, names.size)
                ids = ids.copyOfRange(1, ids.size)
                isFree = isFree.copyOfRange(1, isFree.size)
                countries = countries.copyOfRange(1, countries.size)
            }
        }

        // All arrays were trimmed by the same count, so they share one length and hosts.indices
        // is valid for each of them.
        for (i in hosts.indices) {
            // Arguments go in the order host, name, id, isFree, country. isFree stays the string
            // read from the bundle, which may be "null".
            val server = Server(hosts[i], names[i], ids[i], isFree[i], countries[i])
            serversList.add(server)
        }
        // Single choice mode lets the list keep one row checked at a time.
        findViewById<ListView>(R.id.list).choiceMode = ListView.CHOICE_MODE_SINGLE
        findViewById<ListView>(R.id.list).adapter = ServerListAdapter(this, serversList)

        // The icon shows CurrentServerInfo's status at creation. After that, only connect changes
        // it.
        if (CurrentServerInfo.getStatus) safe.setImageResource(R.drawable.safe)
        else safe.setImageResource(R.drawable.unsafe)

        safe.setOnClickListener {
            connect();
        }
        tryFaster.setOnClickListener{
            tryFaster.alpha = 0.2f
            tryFaster.animate()
                .setInterpolator(LinearInterpolator()).duration = 100
            tryFaster.animate().alpha(1f).duration = 100
            tryFaster.animate().startDelay = 100
            tryFaster.animate().start()
            startActivity(Intent(this, PaywallActivity::class.java))
        }
    }


    /**
     * Toggles the VPN. It disconnects if CurrentServerInfo reports connected or if any network has
     * VPN transport, so a tunnel that the flag does not record is still torn down. The icon, the
     * connected flag and Timer change right after the request is sent, without waiting for the
     * tunnel to come up or go down.
     */
    fun connect(){
        if (CurrentServerInfo.getStatus || vpnActive(MainApplication.context)) {
            IpSecVPN.getInstance(MainApplication.context).disconnect();
            safe.setImageResource(R.drawable.unsafe)
            CurrentServerInfo.setConnected(false)
            Timer.timerStop()

        } else {
            var currentServer = CurrentServerInfo.getCurrentServer
            // A missing username or password is sent as an empty string.
            var userName = sPref.getString("username" , "");
            var password = sPref.getString("password","");
            // The profile carries the current server's host and remote identifier, the stored
            // credentials, VpnType password and a fixed MTU of 1400.
            var vpnProfile = Bundle()
            vpnProfile.putString("Address", currentServer.getString("host"))
            vpnProfile.putString("UserName", userName)
            vpnProfile.putString("Password", password)
            vpnProfile.putString("RemoteId", currentServer.getString("remoteIdentifier"))
            vpnProfile.putString("VpnType", "password")
            vpnProfile.putInt("MTU", 1400)
            IpSecVPN.getInstance(MainApplication.context).connect(vpnProfile)
            safe.setImageResource(R.drawable.safe)
            CurrentServerInfo.setConnected(true)
            Timer.timerStart()

        }
    }

    /**
     * Returns the same result intent as the back button, without its animation.
     */
    override fun onBackPressed() {
        setResult(
            RESULT_OK, Intent()
                .putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
                .putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
                .putExtra("active", vpnActive(MainApplication.context))
                .putExtra("time", Timer.getTime)
        )
        finish()
    }

    /**
     * Walks every network known to ConnectivityManager and returns true at the first one whose
     * capabilities include VPN transport. With no networks it returns false. It does not check
     * which app owns the VPN.
     */
    fun vpnActive(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = cm.allNetworks
        Log.v("roma", networks.toString())
        networks.forEach { net ->
            val connection = cm.getNetworkCapabilities(net)
            Log.v("roma", connection.toString())
            if (connection!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return true
        }
        return false
    }

    override fun onStop() {
        super.onStop()
        // Only another app on top counts as going to the background. Moving between this app's
        // own activities leaves wasPaused false.
        if ( isApplicationBroughtToBackground()){
            wasPaused = true
        }
    }
    override fun onResume() {
        super.onResume()
        if ( wasPaused ){
            if ( !sPref.getBoolean("subscribed", false) ){
                // Subscribers skip this screen. The fromBackground extra marks this launch as
                // coming from a return to the foreground.
                val startPlanActivity = Intent(this, StartPlanActivity::class.java)
                startPlanActivity.putExtra("fromBackground", true)
                startActivity(startPlanActivity)
            }
        }
        // Cleared on every resume, whether or not StartPlanActivity was started, so one trip to
        // the background triggers the plan screen at most once.
        wasPaused = false
    }



    private fun isApplicationBroughtToBackground(): Boolean {
        // Called from onStop.
        return (application as MainApplication).isBroughtToBackground()
    }

    /**
     * Each call wraps the delegate from super in a new BaseContextWrappingDelegate.
     */
    override fun getDelegate(): BaseContextWrappingDelegate {
        return BaseContextWrappingDelegate(super.getDelegate())
    }
}
