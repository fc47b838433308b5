package com.example.quadroplayer

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Adds the stored device token only to requests for the API host
 * that do not already carry the token header.
 */
object DeviceHttpClient {
    private const val DEVICE_TOKEN_HEADER = "X-Quadro-Device-Token"

    fun create(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Read on every request, so a newly saved token applies without rebuilding the
                // client.
                val deviceToken = DeviceCredentialStore.token
                // Only an exact host match counts; subdomains get no token.
                val isOfficialQuadroApi = request.url.host.equals(API_BASE_URL.toHttpUrl().host, ignoreCase = true)
                // A token header already set by the caller is left unchanged.
                if (!isOfficialQuadroApi || deviceToken.isBlank() || request.header(DEVICE_TOKEN_HEADER) != null) {
                    chain.proceed(request)
                } else {
                    chain.proceed(request.newBuilder().header(DEVICE_TOKEN_HEADER, deviceToken).build())
                }
            }
            .build()
    }
}
