package com.lorrarix.util

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The shared OkHttp client of the SDK's downloads.
 */
object OkHttpClientHolder {
    @JvmStatic
    val defaultOkHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}
