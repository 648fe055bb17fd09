/*
 * Shows the selectable server rows, each with a country name, a flag or globe icon, a crown and a
 * radio button, and handles picking a server from either the radio button or the change button.
 * Picking a row writes a Bundle of that row's name, host, remote id and country code into
 * CurrentServerInfo, then calls notifyDataSetChanged so every row redraws its radio state. A free
 * row is applied in place and the list stays open. A paid row is applied only when the
 * "subscribed" preference is set, and then the hosting activity is given an OK result and
 * finished; otherwise the paywall is opened. The hosting activity must be a ServerListActivity.
 */
package com.draririo.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

class ServerListAdapter (private val context: Activity, private val arrayList: java.util.ArrayList<Server>) : ArrayAdapter<Server?>(context, R.layout.list_item, arrayList) {
    /**
     * Turns a two-letter country code into a flag by shifting each uppercased letter from 'A' into
     * the regional indicator range. For "us", 'U' is 0x55, so 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA, and
     * the two indicators together render as a flag. Any input that is not exactly two characters
     * comes back unchanged.
     */
    private  fun toFlagEmoji(c: String): String {
        if(c.length != 2) return c
        val countryCode = c.uppercase()

        // 0x41 is Letter A
        // 0x1F1E6 is Regional Indicator Symbol Letter A
        // Example :
        // Origin Character    : U
        // Regional Character  : 🇺
        // ---------------
        // Origin Character    : S
        // Regional Character  : 🇸
        val firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
        // If either character is not a letter, the original string is returned as it was passed
        // in, not uppercased.
        return if(!Character.isLetter(countryCode[0]) || !Character.isLetter(countryCode[1]))
            c
        else
            (String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter)))
    }
    // The result that a selection returns carries the list activity's view of the VPN state.
    private fun vpnActive(context: Context) = (this.context as ServerListActivity).vpnActive(context)

    /**
     * A fresh row is inflated on every call and convertView is not reused, so each visibility and
     * listener below is set on a new view that starts from the layout defaults.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.list_item, null)
        val currentServer = CurrentServerInfo.getCurrentServer
        val currentCountry = view.findViewById<TextView>(R.id.currentCountry)
        val radio = view.findViewById<RadioButton>(R.id.radioButton)
        val changeServer = view.findViewById<ImageButton>(R.id.changeServer)
        val crown = view.findViewById<ImageView>(R.id.crown)
        val flag = view.findViewById<TextView>(R.id.iconglobeFlag)
        val globeGlyphIcon = view.findViewById<ImageView>(R.id.iconglobe)
        val sPref = context.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // Rows are matched by host only.
        if (currentServer.getString("host") == arrayList[position].host){
            // If several rows share the current host, each of them shows as checked.
            radio.isChecked = true
        }else{
            radio.isChecked = false
        }
        currentCountry.text = arrayList[position].country

        // The crown is hidden for free rows and for every row once CurrentServerInfo reports a
        // subscription; otherwise it keeps the visibility it has in the layout.
        if(arrayList[position].isFree == "1"){
            crown.visibility = View.INVISIBLE
        }
        if(CurrentServerInfo.getsubscribed){
            crown.visibility = View.INVISIBLE
        }
        // A row whose country is "Default" gets the globe image instead of an emoji flag.
        if(arrayList[position].country == "Default"){
            flag.visibility = View.INVISIBLE
            globeGlyphIcon.visibility = View.VISIBLE
        }else{
            globeGlyphIcon.visibility = View.INVISIBLE
            flag.text = toFlagEmoji(arrayList[position].countryCode)
        }

        // The listener captures position, so it always acts on the row this view was built for.
        changeServer.setOnClickListener {
            if(arrayList[position].isFree == "1" ) {
                val serverInfo  = Bundle()
                serverInfo.putString("name", arrayList[position].country)
                serverInfo.putString("host", arrayList[position].host)
                serverInfo.putString("remoteIdentifier", arrayList[position].remoteId)
                serverInfo.putString("countryCode", arrayList[position].countryCode)
                CurrentServerInfo.setCurrentServer(serverInfo)
                notifyDataSetChanged()
            }else{
              // Here the subscription is read from the "subscribed" preference, whereas the crown
              // above uses CurrentServerInfo.getsubscribed.
              if(sPref.getBoolean("subscribed", false)){
                  val serverInfo  = Bundle()
                  serverInfo.putString("name", arrayList[position].country)
                  serverInfo.putString("host", arrayList[position].host)
                  serverInfo.putString("remoteIdentifier", arrayList[position].remoteId)
                  serverInfo.putString("countryCode", arrayList[position].countryCode)
                  CurrentServerInfo.setCurrentServer(serverInfo)
                  notifyDataSetChanged()
                  // The returned intent carries the new server's name and host from
                  // CurrentServerInfo, the activity's VPN state, the timer value and
                  // changedServer=true, so the caller can tell that a server was switched.
                  context.setResult(Activity.RESULT_OK, Intent().putExtra("country", CurrentServerInfo.getCurrentServer.getString("name")).putExtra("host", CurrentServerInfo.getCurrentServer.getString("host")).putExtra("active", vpnActive(MainApplication.context)).putExtra("time", Timer.getTime).putExtra("changedServer", true).putExtra("countryCode", arrayList[position].countryCode))
                  context.finish()
              }else{
                  // The list is refreshed before the paywall opens, and CurrentServerInfo keeps
                  // its previous server.
                  notifyDataSetChanged()
                  val i = Intent(context, PaywallActivity::class.java)
                  context.startActivity(i)
              }
            }
        }
        // Same three-way handling as changeServer: free rows apply in place, subscribed users
        // apply and return, everyone else goes to the paywall.
        radio.setOnClickListener{
            if(arrayList[position].isFree == "1" ){
                val serverInfo = Bundle()
                serverInfo.putString("name",arrayList[position].country)
                serverInfo.putString("host", arrayList[position].host)
                serverInfo.putString("remoteIdentifier", arrayList[position].remoteId)
                serverInfo.putString("countryCode", arrayList[position].countryCode)
                CurrentServerInfo.setCurrentServer(serverInfo)
                notifyDataSetChanged()
            }else{
                if(sPref.getBoolean("subscribed", false)){
                   val serverInfo = Bundle()
                    serverInfo.putString("name",arrayList[position].country)
                    serverInfo.putString("host", arrayList[position].host)
                    serverInfo.putString("remoteIdentifier", arrayList[position].remoteId)
                    serverInfo.putString("countryCode", arrayList[position].countryCode)
                    CurrentServerInfo.setCurrentServer(serverInfo)
                    notifyDataSetChanged()
                    context.setResult(Activity.RESULT_OK, Intent().putExtra("country", CurrentServerInfo.getCurrentServer.getString("name")).putExtra("host", CurrentServerInfo.getCurrentServer.getString("host")).putExtra("active", vpnActive(MainApplication.context)).putExtra("time", Timer.getTime).putExtra("changedServer", true).putExtra("countryCode", arrayList[position].countryCode))
                    context.finish()
                }else{
                    notifyDataSetChanged()
                    val i = Intent(context, PaywallActivity::class.java)
                    context.startActivity(i)
                }
            }

        }
        return view
    }
}
