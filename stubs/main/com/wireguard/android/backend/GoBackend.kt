// Stand-in for GoBackend of the WireGuard tunnel library (com.wireguard.android:tunnel), the part
// that needs a device: its Go tunnel is an Android native library run inside Android's VpnService,
// and neither runs on this JVM. Built into target/classes, it comes before the library on the class
// path and takes its place; the library's Tunnel, Backend and Config stay the real ones. It keeps
// each tunnel's state, moves no packets, needs a config to go UP, tells the tunnel of each change
// and returns the new state.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) : Backend {
    private val states = mutableMapOf<String, Tunnel.State>()

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = getState(tunnel)
        val next = if (state != Tunnel.State.TOGGLE) state
            else if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        if (next == Tunnel.State.UP && config == null)
            throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
        if (next != current) {
            states[tunnel.name] = next
            tunnel.onStateChange(next)
        }
        return next
    }

    override fun getState(tunnel: Tunnel) = states[tunnel.name] ?: Tunnel.State.DOWN
    override fun getRunningTunnelNames() = states.filterValues { it == Tunnel.State.UP }.keys
    /**
     * Statistics are always empty here, unlike the library's GoBackend, which reads the running
     * tunnel's peer counters.
     */
    override fun getStatistics(tunnel: Tunnel) = Statistics()
    override fun getVersion() = "stand-in"
    /**
     * This is fixed at false; the library asks the running VpnService.
     */
    override fun isAlwaysOn() = false
    override fun isLockdownEnabled() = false
}
