// Stand-in for the Crowdin SDK (remote translation service, not rebuilt).
package com.lorrorex.platform.data.remote

enum class NetworkType { ALL, CELLULAR, WIFI }
