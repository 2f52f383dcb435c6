/*
 * Declares the JSON bodies the backend sends and takes, and the Retrofit interface the app calls.
 * Login and register both return a token with the user. The me and servers calls read data under
 * that token, and createConfig trades a server id for config text.
 */
package com.evnolin.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

data class AuthRequest(val email: String, val password: String)
data class AuthResponse(val token: String, val user: User)
data class MeResponse(val user: User)

/** city and flag may be absent. */
data class Server(val id: Int, val country: String, val city: String?, val flag: String?)
data class ServersResponse(val servers: List<Server>)

data class CreateConfigRequest(val serverId: Int)

/** config is wg-quick text. */
data class ConfigResponse(val config: String)

/** The provider's backend. Every call after login carries the session token (see Network). */
interface ApiService {
    /**
     * The paths carry no leading slash, so each one resolves under the base URL's path rather than
     * at the host root.
     */
    @POST("auth/login")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @POST("auth/register")
    suspend fun register(@Body body: AuthRequest): AuthResponse

    @GET("auth/me")
    suspend fun me(): MeResponse

    @GET("servers")
    suspend fun servers(): ServersResponse

    @POST("config")
    suspend fun createConfig(@Body body: CreateConfigRequest): ConfigResponse
}
