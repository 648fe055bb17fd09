// Stand-in for the Crowdin SDK (remote translation service, not rebuilt): keeps its settings and
// leaves the app's own strings in place.
package com.crowdin.platform

import android.content.Context
import com.crowdin.platform.data.remote.NetworkType

object Crowdin {
    var config: CrowdinConfig? = null
        private set

    fun init(context: Context, config: CrowdinConfig) {
        this.config = config
    }
}

class CrowdinConfig private constructor(val distributionHash: String, val networkType: NetworkType) {
    class Builder {
        private var distributionHash = ""
        private var networkType = NetworkType.ALL

        fun withDistributionHash(distributionHash: String) = apply { this.distributionHash = distributionHash }

        fun withNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }

        fun build() = CrowdinConfig(distributionHash, networkType)
    }
}
