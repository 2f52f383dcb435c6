/*
 * Builds the ApiService as Retrofit over an OkHttp client, with Gson converting the bodies. An
 * interceptor adds the session's bearer token to each outgoing request.
 */
package com.evnolin.app.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Network {
    /** The backend's address, read when create runs. */
    var baseUrl = "http://127.0.0.1:8080/"

    fun create(session: SessionManager): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = session.current()
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
