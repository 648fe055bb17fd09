/*
 * Runs the app's startup screen: it checks connectivity, refreshes the subscription flag through
 * Purchases, and only when that refresh succeeds starts a worker thread. The thread registers a
 * first-time user, fetches a default free or premium server and the server list from the backend,
 * and may report an unsubscribe. Meanwhile onResume plays timed intro animations. On a first
 * launch the user taps a button that runs a progress ring, may show a preloaded interstitial, then
 * becomes a continue button that opens MainActivity. On later launches a polling runnable opens
 * MainActivity once the thread sets startApplication.
 */
package com.draririo.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.gusya.mv.simpleadid.SimpleAdId
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getPurchaserInfoWith
import com.revenuecat.purchases.restorePurchasesWith
import com.yandex.metrica.AppMetricaDeviceIDListener
import com.yandex.metrica.YandexMetrica
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class LoadingActivity : AppCompatActivity() {
    /**
     * Worker that makes every blocking network call here. It is started from the restorePurchases
     * success callback, so the subscription flag is already written when it reads it. On a first
     * launch it takes the subscription choice from CurrentServerInfo.getsubscribed; on later
     * launches it reads the stored "subscribed" preference instead. Only later launches pass true
     * to getServersList, which is what releases the polling runnable in startAnimations.
     */
    val thread: Thread = Thread {
        try {
            // A missing key counts as a first launch, so a fresh install always registers.
            if (sPref.getBoolean("IsFirstLaunch", true)) {
                registerNewUser()
                // Reached only if registerNewUser returned without throwing, so a failed
                // registration is attempted again on the next launch.
                sPref.edit().putBoolean("IsFirstLaunch", false).apply()
                // The username read here is the one registerNewUser has just stored; getString is
                // nullable in Kotlin, hence the ?.let.
                sPref.getString("username", "")?.let {
                    if (CurrentServerInfo.getsubscribed) {
                        getPremiumServer()
                        getServersList(it, false)
                    } else {
                        getFreeServer()
                        getServersList(it, false)
                    }
                }
            } else {
                sPref.getString("username", "")?.let {
                    if (sPref.getBoolean("subscribed", false)) {
                        getPremiumServer()
                        getServersList(it, true)
                    } else {
                        getFreeServer()
                        getServersList(it, true)
                    }
                }
            }

            // A purchase marked "bought" that no longer has an active subscription is reported to
            // the backend once. The flag is cleared before the call, so the report is not repeated
            // on the next launch even if the request throws.
            if (sPref.getBoolean("bought", false) && !sPref.getBoolean("subscribed", false)){
                sPref.edit().putBoolean("bought", false).apply()
                sPref.getString("username", "")?.let { unsubscribeAPI(it) }
            }
        } catch (e: Exception) {
            // Any network, JSON or index error ends the thread here. startApplication then stays
            // false, and the polling runnable in startAnimations keeps rescheduling itself.
            e.printStackTrace()
        }
    }

    /**
     * Null until the load callback succeeds, and set back to null when loading fails or the ad is
     * shown. The progress listener's null check therefore decides whether an ad is shown.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /** Set in onCreate and attached to the interstitial once its asynchronous load finishes. */
    private lateinit var fullScreenContentCallback: FullScreenContentCallback
    private var TAG = "LoadingIntersitial"
    @Volatile var startApplication : Boolean = false
    /**
     * Stays 0 while the button still starts the progress ring, and becomes 1 once the ring has
     * finished and the button opens MainActivity. onResume replays the intro only while it is 0.
     */
    var flag = 0
    private lateinit var sPref: SharedPreferences
    private lateinit var rocket: ImageView
    private lateinit var image: ImageView
    private lateinit var buttonText: TextView
    private lateinit var logo: ImageView
    private lateinit var topLines: ConstraintLayout
    private lateinit var bottomLines: ConstraintLayout
    private lateinit var view: View
    private lateinit var naming: LinearLayout
    private lateinit var safety: ImageView
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var accessToSome: TextView
    private lateinit var checkCompleted: TextView
    private lateinit var bottomButton: ImageView
    private lateinit var circularProgressBar: CircularProgressBar
    private lateinit var percents: TextView
    private lateinit var loaderText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        // The completion listener is empty, so nothing here waits for initialization to finish.
        MobileAds.initialize(this@LoadingActivity) {}

        // One private preferences file holds the state for every step: IsFirstLaunch, username,
        // password, subscribed, bought, backendUrl, userId and the admobdebug switch for
        // diagnostic toasts.
        sPref = getSharedPreferences("UserData", Context.MODE_PRIVATE)

        val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active. That sends control to the toast
        // branch, and in that case the worker thread is never started.
        val networkInfo = cm.activeNetworkInfo
        // проверка подключения
        if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
            // On success this writes the subscription flag to both preferences and
            // CurrentServerInfo, then starts the worker. On error nothing starts, so no server
            // data is loaded.
            Purchases.sharedInstance.restorePurchasesWith(
                onError = {},
                onSuccess = {
                    if (it.activeSubscriptions.isEmpty()) {
                        sPref.edit().putBoolean("subscribed", false).apply()
                        CurrentServerInfo.setsubscribed(false)
                        thread.start()
                    } else {
                        sPref.edit().putBoolean("subscribed", true).apply()
                        CurrentServerInfo.setsubscribed(true)
                        thread.start()
                    }
                }
            )
            // A second query that writes the same flag from the purchaser info. It never starts
            // the thread, and whichever of the two callbacks runs last leaves its value stored.
            Purchases.sharedInstance.getPurchaserInfoWith(
                onError = {}
            ) {
                if (it.activeSubscriptions.isEmpty()) {
                    sPref.edit().putBoolean("subscribed", false).apply()
                    CurrentServerInfo.setsubscribed(false)
                } else {
                    sPref.edit().putBoolean("subscribed", true).apply()
                    CurrentServerInfo.setsubscribed(true)
                }
            }
        }else{
            Toast.makeText(this, "Error while get Internet Connection. Please, restore your connection and re-launch the application.", Toast.LENGTH_LONG).show()
        }
        var adRequest = AdRequest.Builder().build()

        // The load is asynchronous. The ad is shown only if it arrives before the progress ring
        // reaches 100%; otherwise the flow continues without it.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                // Every diagnostic toast in the ad callbacks is gated by admobdebug, which
                // defaults to off.
                if (sPref.getBoolean("admobdebug", false))
                    Toast.makeText(this@LoadingActivity, adError.message, Toast.LENGTH_LONG).show()
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                if (sPref.getBoolean("admobdebug", false))
                    Toast.makeText(this@LoadingActivity, "The interstitial ad was loaded. ${interstitialAd.getAdUnitId()} ${interstitialAd.getResponseInfo()}", Toast.LENGTH_LONG).show()
                interstitialAd.fullScreenContentCallback = fullScreenContentCallback
                mInterstitialAd = interstitialAd
            }
        })

        fullScreenContentCallback = object: FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                if (sPref.getBoolean("admobdebug", false))
                    Toast.makeText(this@LoadingActivity ,"Ad was dismissed.", Toast.LENGTH_LONG).show()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                if (sPref.getBoolean("admobdebug", false))
                    Toast.makeText(this@LoadingActivity, "Ad failed to show .${adError.message}", Toast.LENGTH_LONG).show()
            }

            override fun onAdShowedFullScreenContent() {
                if (sPref.getBoolean("admobdebug", false))
                    Toast.makeText(this@LoadingActivity, "Ad showed fullscreen content", Toast.LENGTH_LONG).show()
                // Clearing the reference once the ad is on screen keeps the same ad object from
                // being shown twice.
                mInterstitialAd = null
            }
        }

        rocket = findViewById(R.id.rocket)
        checkCompleted = findViewById(R.id.checkCompleted)
        accessToSome = findViewById(R.id.accesToSome)
        topLines = findViewById(R.id.topLines)
        bottomLines = findViewById(R.id.bottomLines)
        buttonText = findViewById(R.id.buttonName)
        logo = findViewById(R.id.logo)
        image = findViewById(R.id.imageView)
        rootLayout = findViewById(R.id.rootLayout)
        view = findViewById(R.id.bgview)
        naming = findViewById(R.id.textview_first)
        safety = findViewById(R.id.safety)
        bottomButton = findViewById(R.id.accept)
        circularProgressBar = findViewById(R.id.circularProgressBar)
        percents = findViewById(R.id.percents)
        loaderText = findViewById(R.id.loaderText)

        // A two-stage button driven by flag. The first tap swaps the shield and button for the
        // progress ring. Once the ring has finished, a tap opens MainActivity with the current
        // server's name as "country" and its host.
        bottomButton.setOnClickListener {
            if (flag == 0) {
                safety.visibility = View.INVISIBLE
                bottomButton.visibility = View.INVISIBLE
                buttonText.visibility = View.INVISIBLE
                circularProgressBar.visibility = View.VISIBLE
                percents.visibility = View.VISIBLE
                loaderText.visibility = View.VISIBLE
                // Animates the ring to 100 over 5000 ms. Every step calls
                // onProgressChangeListener, whose 100% case ends the first stage.
                circularProgressBar.setProgressWithAnimation(100.0f, 5000)
                circularProgressBar.progressMax = 100.0f
                circularProgressBar.progressBarColor = Color.GREEN
                circularProgressBar.backgroundProgressBarColor = Color.TRANSPARENT
                circularProgressBar.progressBarWidth = 4F
                circularProgressBar.backgroundProgressBarWidth = 0f
                circularProgressBar.roundBorder = true
                circularProgressBar.startAngle = 0f
                circularProgressBar.progressDirection = CircularProgressBar.ProgressDirection.TO_RIGHT
            }else{
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Both extras come from the server that getFreeServer or getPremiumServer handed
                // to CurrentServerInfo on the worker thread.
                intent.putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
                intent.putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
                startActivity(intent)
            }
        }

        // Called on every progress step; percents shows the rounded value, so 42.6 is shown as
        // "43%".
        circularProgressBar.onProgressChangeListener = {
            Log.v("progress", "" + it)
            percents.text = "${it.roundToInt()}%"
            if (it == 100.0f) {

                // When an ad is ready it is shown first and the completed state is revealed 2000
                // ms later; without one, the same views switch immediately.
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this@LoadingActivity)

                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@LoadingActivity, "The interstitial ad loaded", Toast.LENGTH_LONG).show()

                    Handler().postDelayed({
                        // Setting flag here turns the button into the continue action. It also
                        // stops onResume from replaying the intro when the user comes back from
                        // the ad.
                        flag = 1
                        loaderText.visibility = View.INVISIBLE
                        circularProgressBar.visibility = View.INVISIBLE
                        checkCompleted.visibility = View.VISIBLE
                        accessToSome.visibility = View.VISIBLE
                        bottomButton.visibility = View.VISIBLE
                        buttonText.text = resources.getString(R.string.continue_1)
                        buttonText.visibility = View.VISIBLE
                        safety.visibility = View.INVISIBLE
                        rocket.visibility = View.VISIBLE
                        percents.visibility = View.INVISIBLE
                    }, 2000)

                } else {
                    flag = 1
                    loaderText.visibility = View.INVISIBLE
                    circularProgressBar.visibility = View.INVISIBLE
                    checkCompleted.visibility = View.VISIBLE
                    accessToSome.visibility = View.VISIBLE
                    bottomButton.visibility = View.VISIBLE
                    buttonText.text = resources.getString(R.string.continue_1)
                    buttonText.visibility = View.VISIBLE
                    safety.visibility = View.INVISIBLE
                    rocket.visibility = View.VISIBLE
                    percents.visibility = View.INVISIBLE
                    Log.d("TAG", "The interstitial ad wasn't ready yet.")

                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@LoadingActivity, "The interstitial ad wasn't ready yet.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen before the ring finishes restarts the intro animations; once
        // flag is 1 they are skipped.
        if (flag == 0)
            startAnimations()
    }

    /**
     * Blocking GET run on the worker thread. It builds "/serverList?username=..." on the stored
     * backendUrl and adds each returned server to CurrentServerInfo as a Bundle of strings.
     */
    fun getServersList(userName : String, shouldStartApp: Boolean){
        // Encoding keeps spaces or "&" in a username from breaking the query; for example, "a b"
        // becomes "a+b".
        val encodedParams = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(
            userName,
            "UTF-8"
        )
        val url =
            sPref.getString("backendUrl", "https://api.backend.example") + "/serverList?" + encodedParams

        val obj = URL(url)
        val con =
            obj.openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        System.out.println("URL : " + con.url)
        // Reading responseCode sends the request. An error status makes inputStream throw, which
        // ends the worker in its catch block.
        System.out.println("Response Code : " + con.responseCode)
        val `in` =
            BufferedReader(InputStreamReader(con.inputStream))

        // useLines closes the reader. The fold joins lines with no separator, so line breaks are
        // dropped.
        var response =
            `in`.useLines { lines -> lines.fold("") { some, text -> "$some$text" } }
        System.out.println("Response : " + response)

        // Keeps only the text from the first "{" to the last "}", so 'ok{"servers":[]}' becomes
        // '{"servers":[]}'. A response with no "{" gives index -1, and the substring call throws.
        val index = response.indexOf("{")
        val lastIndex = response.lastIndexOf("}")

        val str = response.substring(index, lastIndex + 1)

        val `object` = JSONObject(str)
        val servers: JSONArray = `object`.getJSONArray("servers")

        // Every field is read with getString. A missing key throws JSONException and stops the
        // whole list, while numbers and booleans come back as their string form.
        for (i in 0 until servers.length()) {
            var name = servers.getJSONObject(i).getString("name")
            val id = servers.getJSONObject(i).getString("id")
            val country = servers.getJSONObject(i).getString("country")
            val isFree = servers.getJSONObject(i).getString("isFree")
            val isActive = servers.getJSONObject(i).getString("isActive")
            val isDefault = servers.getJSONObject(i).getString("isDefault")
            val isTest = servers.getJSONObject(i).getString("isTest")
            val host = servers.getJSONObject(i).getString("host")
            val serverAddress = servers.getJSONObject(i).getString("serverAddress")
            val remoteIdentifier = servers.getJSONObject(i).getString("remoteIdentifier")
            val sort = servers.getJSONObject(i).getString("sort")
            val sort2 = servers.getJSONObject(i).getString("sort2")

            val current = Bundle().apply {
                putString("name", name)
                putString("id", id)
                putString("country", country)
                putString("isFree", isFree)
                putString("isActive", isActive)
                putString("isDefault", isDefault)
                putString("isTest", isTest)
                putString("host", host)
                putString("serverAddress", serverAddress)
                putString("remoteIdentifier", remoteIdentifier)
                putString("sort", sort)
                putString("sort2", sort2)
            }
            CurrentServerInfo.addServer(current)
            if (i == (servers.length()-1)) break
        }
        // Set only after every server has been added, so the polling runnable never opens
        // MainActivity on a partial list.
        if (shouldStartApp) startApplication = true
    }

    /**
     * Fetches new credentials from "/register?type=1", stores the username and password, and logs
     * the username into Purchases. It then links the AppMetrica device ID and advertising ID as
     * Purchases attributes. Only the HTTP part blocks; the ID callbacks may finish after the
     * worker has moved on.
     */
    fun registerNewUser(){
        val url =
            sPref.getString("backendUrl", "https://api.backend.example") + "/register?type=1"

        val obj = URL(url)
        val con =
            obj.openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        System.out.println("URL : " + con.url)
        System.out.println("Response Code : " + con.responseCode)
        val `in` =
            BufferedReader(InputStreamReader(con.inputStream))

        var response =
            `in`.useLines { lines -> lines.fold("") { some, text -> "$some$text" } }

        val index = response.indexOf("{")
        val lastIndex = response.lastIndexOf("}")

        val str = response.substring(index, lastIndex + 1)

        val `object` = JSONObject(str)

        val userId = `object`.getString("username")

        println(userId)

        // The worker reads this username right after the method returns. apply() updates the
        // in-memory preferences at once, so that read sees it.
        sPref.edit().putString("username", `object`.getString("username")).apply()

        sPref.edit().putString("password", `object`.getString("password")).apply()

        // Ties later purchase records to the backend username.
        Purchases.sharedInstance.logIn(userId)
        YandexMetrica.requestAppMetricaDeviceID(object: AppMetricaDeviceIDListener {
            override fun onLoaded(deviceId: String?) {
                Log.i("DeviceId", "deviceId = $deviceId")
                sPref.edit().putString("userId", deviceId).apply()
                // A null device ID skips the advertising-ID lookup, although the null was still
                // passed to putString above.
                deviceId?.let {
                    SimpleAdId.getAdInfo(applicationContext, object : SimpleAdId.SimpleAdListener{
                        override fun onSuccess(info: SimpleAdId.AdIdInfo) {
                            val adid = info.adId
                            Purchases.sharedInstance.setAttributes(mapOf("appmetrica_device_id" to "$deviceId", "gpsAdId" to "$adid"))
                            Log.v("idfa", adid)
                        }

                        // A failed advertising-ID lookup is ignored, and no attributes are set.
                        override fun onException(exception: Exception) {

                        }
                    })
                }
            }

            override fun onError(reason: AppMetricaDeviceIDListener.Reason) {
            }
        })
    }

    /**
     * Fetches "/getFreeServer" and passes each entry of "servers" to
     * CurrentServerInfo.setCurrentServer in order, so the last entry is the one passed last. With
     * an empty array no server is set.
     */
    fun getFreeServer(){
        val url = sPref.getString("backendUrl", "https://api.backend.example") + "/getFreeServer"

        val obj = URL(url)
        val con =
            obj.openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        println("URL : " + con.url)
        println("Response Code : " + con.responseCode)
        val `in` =
            BufferedReader(InputStreamReader(con.inputStream))

        var response =
            `in`.useLines { lines -> lines.fold("") { some, text -> "$some$text" } }
        println("Response : " + response)

        val index = response.indexOf("{")
        val lastIndex = response.lastIndexOf("}")

        val str = response.substring(index, lastIndex + 1)

        val `object` = JSONObject(str)
        val servers: JSONArray = `object`.getJSONArray("servers")
        for (i in 0 until servers.length()) {
            var name = servers.getJSONObject(i).getString("name")
            var id = servers.getJSONObject(i).getString("id")
            var country = servers.getJSONObject(i).getString("country")
            var isFree = servers.getJSONObject(i).getString("isFree")
            var isActive = servers.getJSONObject(i).getString("isActive")
            var isDefault = servers.getJSONObject(i).getString("isDefault")
            var isTest = servers.getJSONObject(i).getString("isTest")
            var host = servers.getJSONObject(i).getString("host")
            var serverAddress = servers.getJSONObject(i).getString("serverAddress")
            var remoteIdentifier = servers.getJSONObject(i).getString("remoteIdentifier")
            var sort = servers.getJSONObject(i).getString("sort")
            var sort2 = servers.getJSONObject(i).getString("sort2")
            val current = Bundle().apply {
                putString("name", name)
                putString("id", id)
                putString("country", country)
                putString("isFree", isFree)
                putString("isActive", isActive)
                putString("isDefault", isDefault)
                putString("isTest", isTest)
                putString("host", host)
                putString("serverAddress", serverAddress)
                putString("remoteIdentifier", remoteIdentifier)
                putString("sort", sort)
                putString("sort2", sort2)
            }
            CurrentServerInfo.setCurrentServer(current)
            if (i == (servers.length()-1)) break
        }
    }

    /**
     * Uses the same parsing as getFreeServer against "/getDefaultPremium". The worker calls one or
     * the other based on the subscription flag, always before getServersList.
     */
    fun getPremiumServer(){
        val url = sPref.getString("backendUrl", "https://api.backend.example") + "/getDefaultPremium"

        val obj = URL(url)
        val con =
            obj.openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        println("URL : " + con.url)
        println("Response Code : " + con.responseCode)
        val `in` =
            BufferedReader(InputStreamReader(con.inputStream))

        var response =
            `in`.useLines { lines -> lines.fold("") { some, text -> "$some$text" } }
        println("Response : " + response)

        val index = response.indexOf("{")
        val lastIndex = response.lastIndexOf("}")

        val str = response.substring(index, lastIndex + 1)

        val `object` = JSONObject(str)
        val servers: JSONArray = `object`.getJSONArray("servers")
        for (i in 0 until servers.length()) {
            var name = servers.getJSONObject(i).getString("name")
            var id = servers.getJSONObject(i).getString("id")
            var country = servers.getJSONObject(i).getString("country")
            var isFree = servers.getJSONObject(i).getString("isFree")
            var isActive = servers.getJSONObject(i).getString("isActive")
            var isDefault = servers.getJSONObject(i).getString("isDefault")
            var isTest = servers.getJSONObject(i).getString("isTest")
            var host = servers.getJSONObject(i).getString("host")
            var serverAddress = servers.getJSONObject(i).getString("serverAddress")
            var remoteIdentifier = servers.getJSONObject(i).getString("remoteIdentifier")
            var sort = servers.getJSONObject(i).getString("sort")
            var sort2 = servers.getJSONObject(i).getString("sort2")
            val current = Bundle().apply {
                putString("name", name)
                putString("id", id)
                putString("country", country)
                putString("isFree", isFree)
                putString("isActive", isActive)
                putString("isDefault", isDefault)
                putString("isTest", isTest)
                putString("host", host)
                putString("serverAddress", serverAddress)
                putString("remoteIdentifier", remoteIdentifier)
                putString("sort", sort)
                putString("sort2", sort2)
            }
            CurrentServerInfo.setCurrentServer(current)
            if (i == (servers.length()-1)) break
        }
    }

    /**
     * POST with the username only in the query string and no body. Reading responseCode below is
     * what actually sends the request; the response body is never read, and the connection is
     * closed.
     */
    private fun unsubscribeAPI(userName: String){
        val encodedParams = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(
            userName,
            "UTF-8"
        )
        val url =
            sPref.getString("backendUrl", "https://api.backend.example") + "/unsubscribe?" + encodedParams

        val obj = URL(url)
        val con =
            obj.openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        System.out.println("URL : " + con.url)
        System.out.println("Response Code : " + con.responseCode)
        con.disconnect()
    }

    /**
     * Times the intro on the main looper. The logo fades in from 1 s, and the two line groups
     * slide apart at 1.5 s, 2 s and 3.5 s, ending at ±4000 px. First launches then restyle the
     * layout at 4 s and fade in the title, shield and button at 4.8 s. Later launches start
     * polling for startApplication at 4 s.
     */
    fun startAnimations(){
        logo.animate().setInterpolator(LinearInterpolator()).setDuration(1000).alpha(1F).setStartDelay(1000).start()

        // The two groups always move by mirrored amounts, so topLines goes right and bottomLines
        // goes left by the same distance.
        topLines.animate().setInterpolator(LinearInterpolator()).setDuration(500).translationX(350F).setStartDelay(1500).start()

        bottomLines.animate().setInterpolator(LinearInterpolator()).setDuration(500).translationX(-350F).setStartDelay(1500).start()

        Handler().postDelayed({
            topLines.animate().setInterpolator(LinearInterpolator()).setDuration(1500).translationX(500F).setStartDelay(0).start()
            bottomLines.animate().setInterpolator(LinearInterpolator()).setDuration(1500).translationX(-500F).setStartDelay(0).start()

        }, 2000)

        Handler().postDelayed({
            topLines.animate().setInterpolator(LinearInterpolator()).setDuration(500).translationX(4000F).setStartDelay(0).start()
            bottomLines.animate().setInterpolator(LinearInterpolator()).setDuration(500).translationX(-4000F).setStartDelay(0).start()

        }, 3500)

        // Reads IsFirstLaunch as it is stored now; the worker clears it only after registration
        // succeeds.
        if (sPref.getBoolean("IsFirstLaunch", true)){
            Handler().postDelayed({
                var constraintSet = ConstraintSet()
                constraintSet.clone(rootLayout)
                // Freeing bgview's top and pinning its bottom to the parent's top moves it up out
                // of the layout. The logo shrinks to 80 by 96 pixels and sits 40 pixels below the
                // top of imageView.
                constraintSet.clear(view.id, ConstraintSet.TOP)
                constraintSet.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.constrainHeight(logo.id, 96)
                constraintSet.constrainWidth(logo.id, 80)
                constraintSet.clear(logo.id, ConstraintSet.BOTTOM)
                constraintSet.clear(logo.id, ConstraintSet.TOP)
                constraintSet.connect(logo.id, ConstraintSet.TOP, image.id, ConstraintSet.TOP, 40)

                val transition = ChangeBounds()
                transition.interpolator = LinearInterpolator()
                transition.duration = 800
                // beginDelayedTransition must come before applyTo, so the 800 ms ChangeBounds
                // animation can capture the old bounds.
                TransitionManager.beginDelayedTransition(rootLayout, transition)
                constraintSet.applyTo(rootLayout)
            }, 4000)

            Handler().postDelayed({
                naming.animate().setInterpolator(LinearInterpolator()).setDuration(1000).alpha(1F).setStartDelay(0).start()
                safety.animate().setInterpolator(LinearInterpolator()).setDuration(1000).alpha(1F).setStartDelay(0).start()
                bottomButton.animate().setInterpolator(LinearInterpolator()).setDuration(1000).alpha(1F).setStartDelay(0).start()
                // The button text fades to 0.8 alpha rather than full opacity.
                buttonText.animate().setInterpolator(LinearInterpolator()).setDuration(1000).alpha(0.8F).setStartDelay(0).start()
            }, 4800)
        }else{
            // Waits until the background thread has loaded the server list, then opens the main
            // screen. The check repeats every 100 ms on the main looper, which it never blocks.
            Handler().postDelayed(
                object : Runnable {
                    override fun run() {
                        if (startApplication){
                            val intent = Intent(this@LoadingActivity, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
                            intent.putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
                            startActivity(intent)
                        } else if (!isDestroyed) {
                            // Once the activity is destroyed the runnable is not posted again.
                            // After startActivity it is not posted again either.
                            Handler().postDelayed(this, 100)
                        }
                    }

                }, 4000)
        }
    }

    /**
     * Empty override, so pressing Back on this screen does nothing.
     */
    override fun onBackPressed() {

    }
}
