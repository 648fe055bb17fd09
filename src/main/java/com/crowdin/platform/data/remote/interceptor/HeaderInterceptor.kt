/*
 * Stamps each request that passes through this OkHttp interceptor with a User-Agent naming the SDK
 * and the device's Android API level, then forwards the rebuilt request.
 */
package com.crowdin.platform.data.remote.interceptor

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class HeaderInterceptor : Interceptor {

    private val userAgent = "crowdin-android-sdk/1.5.1" +
            " android/" + Build.VERSION.SDK_INT

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(addHeadersToRequest(chain.request()))
    }

    private fun addHeadersToRequest(original: Request): Request {
        // header() replaces any User-Agent already on the request instead of adding a second one;
        // the method and body are carried over as they were.
        val requestBuilder = original.newBuilder()
            .header("User-Agent", userAgent)
            .method(original.method, original.body)

        return requestBuilder.build()
    }
}
