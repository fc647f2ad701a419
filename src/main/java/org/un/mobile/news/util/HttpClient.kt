/*
 * Supplies one shared OkHttp client, built on the first call and reused after that, with a
 * ten-second connect timeout and a DNS resolver that can pin one host to a fixed address. The
 * choice for that host is made once by trying system DNS, then saved in shared preferences from
 * the first caller's context so later runs skip the test. Below SDK 20 it also installs the socket
 * factory and trust manager from OnlyTLSv1SocketFactory.
 */
package org.un.mobile.news.util

import android.content.Context
import android.os.Build
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

object HttpClient {

    private var client: OkHttpClient? = null

    fun of(context: Context): OkHttpClient {
        if (client == null) {
            client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .dns(object : Dns {

                    val pref = context.getSharedPreferences("okHttpClient", Context.MODE_PRIVATE)

                    // Null means untested, false means system DNS worked and true means use the
                    // fixed address; it is read once, when the resolver is built.
                    var needGlobalMediaHostOverride: Boolean?
                            = if (pref.contains("needGlobalMediaHostOverride")) pref.getBoolean("needGlobalMediaHostOverride", false) else null

                    // Falls back to a fixed address for the media host once system DNS fails to resolve it
                    override fun lookup(hostname: String): List<InetAddress> {
                        if (needGlobalMediaHostOverride == false) return Dns.SYSTEM.lookup(hostname)
                        return if (hostname == "assets.host.example") {
                            if (needGlobalMediaHostOverride == null) {
                                try {
                                    Dns.SYSTEM.lookup(hostname).also { needGlobalMediaHostOverride = false }
                                } catch (u: UnknownHostException) {
                                    needGlobalMediaHostOverride = true
                                    // With the flag now true, this second call returns the fixed
                                    // address instead of passing on the failure.
                                    lookup(hostname)
                                } finally {
                                    // Runs on both outcomes and saves whichever value the try or
                                    // the catch set.
                                    pref.edit().putBoolean("needGlobalMediaHostOverride", needGlobalMediaHostOverride!!).apply()
                                }
                            } else listOf(InetAddress.getByName("203.0.113.10"))
                        } else Dns.SYSTEM.lookup(hostname)
                    }

                }).let { b -> if (Build.VERSION.SDK_INT < 20) b.apply {
                    val factory = OnlyTLSv1SocketFactory.getInstance()
                    sslSocketFactory(factory, factory.trustManager)
                } else b } .build()
        }
        return client!!
    }

}
