/*
 * Runs one WireGuard tunnel through the Go backend and publishes its state as a StateFlow that
 * starts at DOWN and is also updated by the backend's callback. connect() parses a text config and
 * brings the tunnel up, and disconnect() brings it down with no config, both on the IO dispatcher.
 */
package com.evnolin.app.vpn

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the single WireGuard tunnel for the app. Wraps the wireguard-android library.
 */
class WireGuardManager(context: Context) {
    private val backend: Backend = GoBackend(context.applicationContext)
    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state.asStateFlow()

    /** A single named tunnel. */
    private val tunnel = object : Tunnel {
        override fun getName(): String = "aegis"
        override fun onStateChange(newState: Tunnel.State) {
            _state.value = newState
        }
    }

    suspend fun connect(configText: String) = withContext(Dispatchers.IO) {
        val cfg = Config.parse(BufferedReader(StringReader(configText)))
        backend.setState(tunnel, Tunnel.State.UP, cfg)
        // Set right after setState returns, so collectors see UP even before the callback fires;
        // if parse or setState throws, this line is skipped and the state stays unchanged.
        _state.value = Tunnel.State.UP
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
        _state.value = Tunnel.State.DOWN
    }
}
