/*
 * Holds one server's host, country, remote id, free marker and country code as mutable strings.
 */
package com.draririo.vpn

data class Server(var host: String, var country: String, var remoteId: String, var isFree: String, var countryCode: String)
