/*
 * Shows purchasable subscription packages in a vertical list and runs a purchase when one is
 * tapped. onCreateView builds the list with an empty adapter, then fetchOfferings fills it
 * asynchronously from RevenueCat's current offering. On a successful purchase the fragment writes
 * subscription flags to the shared "UserData" preferences, notifies the server from a background
 * thread and opens MainActivity.
 */
package com.draririo.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class PaywallFragment : Fragment() {
    private lateinit var root: View
    private lateinit var sPref: SharedPreferences
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: PaywallAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_paywall, container, false)
        sPref = requireActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE)
        recyclerView = root.findViewById(R.id.paywall_list)

        recyclerView.setHasFixedSize(true)
        linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearLayoutManager

        // The adapter starts with no offering, and each tapped package is passed back to
        // purchasePackage.
        adapter = PaywallAdapter(null, activity?.baseContext) { item ->
            purchasePackage(item)
        }
        recyclerView.adapter = adapter
        fetchOfferings()
        return root
    }

    private fun fetchOfferings() {
        // Runs asynchronously, so the list stays empty until the callback fires, and a null
        // current offering is passed on unchanged.
        Purchases.sharedInstance.getOfferingsWith {
            adapter.offering = it.current
            // A full refresh is used because the whole offering is replaced at once.
            adapter.notifyDataSetChanged()
        }
    }
    /**
     * Android forbids network calls on the main thread, so the subscribe request runs here, and
     * any exception, including an I/O failure, is only printed.
     */
    val thread = Thread {
        try {
            // The default is an empty string rather than null, so a user with no saved username
            // still triggers a request with an empty name.
            sPref.getString("username", "")?.let { subscribeAPI(it) }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Builds the query "username=<encoded name>", so "a b" becomes "username=a+b", and reading the
     * response code is what sends the request.
     */
    private fun subscribeAPI(userName: String){
        var data = URLEncoder.encode("username", "UTF-8") +
                "=" +
                URLEncoder.encode(userName, "UTF-8")
        // Uses the default host when no "serviceUrl" is stored.
        val url = URL(sPref.getString("serviceUrl", "https://api.service.example") + "/subscribe?$data")
        val connection: HttpURLConnection =
            url.openConnection() as HttpURLConnection
        connection.setRequestMethod("POST")
        println("URL : " + connection.getURL())
        println("Response Code : " + connection.getResponseCode())
    }
    private fun purchasePackage(item: Package) {
        Purchases.sharedInstance.purchasePackageWith(
            requireActivity(),
            item,
            onError = { error, userCancelled -> },
            onSuccess = { _purchase, _customerInfo ->
                sPref.edit().putBoolean("subscribed", true).apply()
                sPref.edit().putBoolean("bought", true).apply()
                CurrentServerInfo.setsubscribed(true)
                thread.start()
                val mainIntent = Intent(requireContext(), MainActivity::class.java)
                CurrentServerInfo.setCurrentServer(CurrentServerInfo.getServerList[2])
                startActivity(mainIntent)
            })
    }
}
