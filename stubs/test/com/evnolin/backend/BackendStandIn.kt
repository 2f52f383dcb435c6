// Stand-in for the provider's backend API, which can't be had here: an HTTP server on 127.0.0.1 at
// a free port (OkHttp's MockWebServer) that answers the calls of the app's ApiService from its own
// state in memory. It is the billing side too: new accounts are unpaid, and only a test's own call
// of activate marks one active.
package com.evnolin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Every request reaches handle through the MockWebServer dispatcher, and handle and activate share
 * one lock, so the account and token maps change only under it. A request's account is found from
 * its Bearer token, which register or login issues. POST /config then answers 401 without a valid
 * token, 404 for a missing or unknown serverId and 402 for an unpaid account, checked in that
 * order. It adds the location id to configsIssued only when it returns a config.
 */
class BackendStandIn {
    private class Account(val id: Int, val email: String, val salt: ByteArray, val hash: ByteArray) {
        var isActive = false
        fun user() = mapOf("id" to id, "email" to email, "isActive" to isActive)
    }

    private class Location(val id: Int, val country: String, val city: String, val flag: String, val host: String) {
        val publicKey = key()
    }

    private val gson = Gson()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val locations = listOf(
        Location(1, "Germany", "Frankfurt", "\uD83C\uDDE9\uD83C\uDDEA", "fra.vpn.example.net"),
        Location(2, "Netherlands", "Amsterdam", "\uD83C\uDDF3\uD83C\uDDF1", "ams.vpn.example.net"),
        Location(3, "Japan", "Tokyo", "\uD83C\uDDEF\uD83C\uDDF5", "tyo.vpn.example.net"),
    )

    /** The server ids of the configs issued, in order. */
    val configsIssued: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url = server.url("/").toString()

    @Synchronized
    fun activate(email: String) {
        accounts.getValue(email).isActive = true
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val account = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, JsonObject::class.java) }
        return when ("${request.method} ${request.path}") {
            "POST /auth/register" -> {
                val email = body!!["email"].asString
                if (email in accounts) return status(409)
                val salt = ByteArray(16).also { random.nextBytes(it) }
                val created = Account(accounts.size + 1, email, salt, hash(salt, body["password"].asString))
                accounts[email] = created
                session(created)
            }
            "POST /auth/login" -> {
                val found = accounts[body!!["email"].asString]
                if (found == null || !MessageDigest.isEqual(found.hash, hash(found.salt, body["password"].asString))) status(401)
                else session(found)
            }
            "GET /auth/me" -> account?.let { json(mapOf("user" to it.user())) } ?: status(401)
            "GET /servers" -> if (account == null) status(401) else json(mapOf("servers" to locations.map {
                mapOf("id" to it.id, "country" to it.country, "city" to it.city, "flag" to it.flag)
            }))
            "POST /config" -> {
                val location = locations.firstOrNull { it.id == body?.get("serverId")?.asInt }
                when {
                    account == null -> status(401)
                    location == null -> status(404)
                    !account.isActive -> status(402)
                    else -> {
                        configsIssued += location.id
                        json(mapOf("config" to """
                            [Interface]
                            PrivateKey = ${key()}
                            Address = 10.8.${account.id / 250}.${account.id % 250 + 2}/32
                            DNS = 10.8.0.1

                            [Peer]
                            PublicKey = ${location.publicKey}
                            Endpoint = ${location.host}:51820
                            AllowedIPs = 0.0.0.0/0
                        """.trimIndent()))
                    }
                }
            }
            else -> status(404)
        }
    }

    private fun session(account: Account): MockResponse {
        val token = Base64.getUrlEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        tokens[token] = account
        return json(mapOf("token" to token, "user" to account.user()))
    }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))
    private fun status(code: Int) = MockResponse().setResponseCode(code)

    private companion object {
        val random = SecureRandom()
        fun hash(salt: ByteArray, password: String): ByteArray =
            MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray()) }
        /** A WireGuard key: base64 of 32 random bytes. */
        fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    }
}
