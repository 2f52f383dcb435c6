/*
 * Keeps one UiState snapshot for the login and VPN screens and updates it from coroutines in
 * viewModelScope. At creation it checks a stored token against the backend. A successful check,
 * login or registration replaces the whole state and then loads the server list. Connecting reuses
 * a cached WireGuard config or fetches one for the selected server, and selecting another server
 * or logging out drops that cache. The tunnel state comes straight from the WireGuard manager,
 * while failures become readable text in the error field.
 */
package com.evnolin.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evnolin.app.data.ApiService
import com.evnolin.app.data.AuthRequest
import com.evnolin.app.data.AuthResponse
import com.evnolin.app.data.CreateConfigRequest
import com.evnolin.app.data.Network
import com.evnolin.app.data.Server
import com.evnolin.app.data.SessionManager
import com.evnolin.app.data.User
import com.evnolin.app.vpn.WireGuardManager
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

data class UiState(
    val loading: Boolean = true, // true until the stored session has been checked
    val loggedIn: Boolean = false,
    val user: User? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val servers: List<Server> = emptyList(),
    val selectedServerId: Int? = null,
)

/** Holds auth + VPN state for the whole app and drives the backend/WireGuard calls. */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val session = SessionManager(app)
    private val api: ApiService = Network.create(session)
    private val wg = WireGuardManager(app)

    val vpnState: StateFlow<Tunnel.State> = wg.state

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private var cachedConfig: String? = null // generated config, reused until the server changes

    init {
        viewModelScope.launch {
            val token = session.load()
            if (token == null) {
                _ui.value = UiState(loading = false)
            } else {
                // If the token check fails for any reason, network errors included, the stored
                // session is cleared and the user is shown as logged out.
                runCatching { api.me() }
                    .onSuccess { me ->
                        _ui.value = UiState(loading = false, loggedIn = true, user = me.user)
                        // Servers load in a separate coroutine, so the state shows logged in
                        // before the list arrives.
                        loadServers()
                    }
                    .onFailure { session.clear(); _ui.value = UiState(loading = false) }
            }
        }
    }

    fun login(email: String, password: String) =
        auth { api.login(AuthRequest(email.trim(), password)) }

    fun register(email: String, password: String) =
        auth { api.register(AuthRequest(email.trim(), password)) }

    private fun auth(call: suspend () -> AuthResponse) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            // On failure only busy and error change and the rest of the state is kept.
            runCatching { call() }
                .onSuccess { r ->
                    session.save(r.token)
                    // A fresh UiState empties servers and selectedServerId, so the following
                    // loadServers picks the first server.
                    _ui.value = UiState(loading = false, loggedIn = true, user = r.user)
                    loadServers()
                }
                .onFailure { _ui.value = _ui.value.copy(busy = false, error = humanError(it)) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Disconnect errors are ignored so logout still clears the session, the cache and the
            // state.
            runCatching { wg.disconnect() }
            session.clear()
            cachedConfig = null
            _ui.value = UiState(loading = false)
        }
    }

    /** Called once the VPN permission is granted; connects to the selected server. */
    fun onVpnPermissionGranted() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            runCatching {
                // The config is stored before connect runs, so a failed connect keeps it for the
                // next attempt.
                val conf = cachedConfig ?: fetchConfig().also { cachedConfig = it }
                wg.connect(conf)
            }.onFailure { _ui.value = _ui.value.copy(error = humanError(it)) }
            // Runs after both success and failure, so busy never stays set.
            _ui.value = _ui.value.copy(busy = false)
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true)
            runCatching { wg.disconnect() }
                .onFailure { _ui.value = _ui.value.copy(error = humanError(it)) }
            _ui.value = _ui.value.copy(busy = false)
        }
    }

    fun clearError() { _ui.value = _ui.value.copy(error = null) }

    private fun loadServers() {
        viewModelScope.launch {
            // Failures are ignored, leaving the previous list and selection in place.
            runCatching { api.servers().servers }
                .onSuccess { list ->
                    // Keep the current selection, else default to the first server.
                    val sel = _ui.value.selectedServerId ?: list.firstOrNull()?.id
                    _ui.value = _ui.value.copy(servers = list, selectedServerId = sel)
                }
        }
    }

    fun selectServer(id: Int) {
        // Re-picking the current server keeps the cached config.
        if (id != _ui.value.selectedServerId) {
            cachedConfig = null // config is per-server; regenerate for the new pick
            _ui.value = _ui.value.copy(selectedServerId = id)
        }
    }

    private suspend fun fetchConfig(): String {
        // Without a selection it asks for the server list again and uses the first id without
        // saving it in the state.
        val id = _ui.value.selectedServerId
            ?: api.servers().servers.firstOrNull()?.id
            ?: throw IllegalStateException("No VPN servers available")
        return api.createConfig(CreateConfigRequest(id)).config
    }

    private fun humanError(t: Throwable): String {
        if (t is HttpException) {
            return when (t.code()) {
                401 -> "Invalid email or password"
                402 -> "Your subscription is inactive. Activate a plan to connect."
                409 -> "That email is already registered"
                else -> "Server error (${t.code()})"
            }
        }
        // Non-HTTP failures, such as the no-servers exception above, show their own message.
        return t.message ?: "Something went wrong"
    }
}
