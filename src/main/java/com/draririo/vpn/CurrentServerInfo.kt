/*
 * Holds process-wide VPN state in a singleton: the chosen server's Bundle, a growing array of
 * server Bundles, a connection flag and a subscription flag, each written through setters and read
 * through getter properties.
 */
package com.draririo.vpn

import android.os.Bundle
import kotlin.properties.Delegates

object CurrentServerInfo{
    var currentServerInfo: Bundle = Bundle()
    /**
     * Starts with one empty Bundle, so servers passed to addServer are appended after it.
     */
    var serverList: Array<Bundle> = arrayOf(Bundle())
    /**
     * Reading this before setConnected runs throws IllegalStateException, and so does getStatus.
     */
    var connection by Delegates.notNull<Boolean>()
    private var subscribed: Boolean = false

    fun setCurrentServer(currentServerInfo: Bundle){
        this.currentServerInfo = currentServerInfo
    }

    /**
     * Copies the array into a list, appends, and stores a new array. It returns a further copy, so
     * writing to the returned array leaves serverList unchanged.
     */
    fun addServer(info: Bundle): Array<Bundle> {
        val serversList: MutableList<Bundle> = serverList.toMutableList()
        serversList.add(info);
        serverList = serversList.toTypedArray()

        return serversList.toTypedArray()
    }

    fun setConnected(status: Boolean){
        connection = status
    }
    fun setsubscribed(status: Boolean){
        subscribed = status
    }
    fun getSubscribed():Boolean = subscribed
    fun setSubscribed(status: Boolean){
        subscribed = status
    }

    val getCurrentServer: Bundle get() = currentServerInfo
    val getServerList: Array<Bundle> get() = serverList
    val getStatus: Boolean get() = connection
    val getsubscribed: Boolean get() = subscribed
}
