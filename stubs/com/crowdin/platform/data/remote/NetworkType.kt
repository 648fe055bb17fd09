// Stand-in for the Crowdin SDK (remote translation service, not rebuilt).
package com.crowdin.platform.data.remote

enum class NetworkType { ALL, CELLULAR, WIFI }
