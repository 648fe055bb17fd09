/*
 * Checks two library pieces in isolation. First, an OkHttp call passes through HeaderInterceptor
 * to a local JDK HttpServer, which records what it receives. Second, the generated binding for the
 * loading layout is inflated, then rebound after one view is removed.
 */
package com.draririo.vpn

import android.view.LayoutInflater
import com.draririo.vpn.databinding.ActivityLoadingBinding
import com.crowdin.platform.data.remote.interceptor.HeaderInterceptor
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun headerInterceptorSetsTheOnlyUserAgentAndKeepsMethodAndBody() {
        val seen = mutableListOf<Any>()
        // Port 0 lets the system choose a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen += exchange.requestMethod
            // Headers come as a list of values, so a one-element list shows a single User-Agent
            // that replaced the caller's.
            seen.add(exchange.requestHeaders["User-Agent"]!!)
            seen += exchange.requestBody.readBytes().decodeToString()
            // -1 sends no body, so the client's close below returns at once.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build()
            val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/strings")
                .header("User-Agent", "caller/1.0").put("{\"a\":1}".toRequestBody()).build()
            client.newCall(request).execute().close()
        } finally {
            // Stopped in finally so the port is released even when the call throws.
            server.stop(0)
        }
        assertEquals(listOf("PUT", listOf("crowdin-android-sdk/1.5.1 android/35"), "{\"a\":1}"), seen)
    }

    @Test
    fun loadingBindingBindsTheLayoutAndNamesAMissingView() {
        val binding = ActivityLoadingBinding.inflate(LayoutInflater.from(Host.app))
        assertSame(binding.root, binding.rootLayout)
        assertEquals(R.id.topLines, binding.topLines.id)
        // Removing the rom view makes bind fail, and its message names the missing id's resource
        // name.
        binding.rootLayout.removeView(binding.rom)
        val error = runCatching { ActivityLoadingBinding.bind(binding.root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.draririo.vpn:id/rom", error?.message)
    }
}
