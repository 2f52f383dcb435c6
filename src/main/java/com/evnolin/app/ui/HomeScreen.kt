/*
 * Draws the main VPN screen as a stateless composable. The caller passes the account email,
 * subscription flag, tunnel state, busy flag, server list and current selection, and gets user
 * actions back through callbacks. Every visual state is derived from vpnState and busy, and
 * connected means only that the tunnel is UP. With an inactive subscription only a notice is
 * shown; otherwise a location picker and a single connect/disconnect button appear.
 * LocationSelector keeps only its menu-open flag, so the caller must store the id from
 * onSelectServer and pass it back as selectedServerId for the selection to show.
 */
package com.evnolin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evnolin.app.data.Server
import com.wireguard.android.backend.Tunnel

@Composable
fun HomeScreen(
    email: String,
    isActive: Boolean,
    vpnState: Tunnel.State,
    busy: Boolean,
    servers: List<Server>,
    selectedServerId: Int?,
    onSelectServer: (Int) -> Unit,
    onConnectRequested: () -> Unit,
    onDisconnect: () -> Unit,
    onLogout: () -> Unit,
) {
    val connected = vpnState == Tunnel.State.UP
    val statusText = when {
        // Order matters here: busy while not UP reads as connecting, but busy while UP still falls
        // through to Connected.
        busy && !connected -> "Connecting…"
        connected -> "Connected"
        else -> "Disconnected"
    }
    // Anything other than UP, including the connecting state, gets the grey colour.
    val statusColor = if (connected) MaterialTheme.colorScheme.primary else Color(0xFF94A3B8)

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text("VPN Agent", style = MaterialTheme.typography.titleLarge)
        Text(email, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(40.dp))

        // Status circle
        Box(contentAlignment = Alignment.Center) {
            Surface(
                modifier = Modifier.size(170.dp),
                shape = CircleShape,
                color = if (connected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        else MaterialTheme.colorScheme.surface,
            ) {}
            Icon(
                imageVector = if (connected) Icons.Filled.Lock else Icons.Filled.LockOpen,
                contentDescription = null,
                modifier = Modifier.size(60.dp),
                tint = statusColor,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(statusText, color = statusColor, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)

        Spacer(Modifier.height(32.dp))

        if (!isActive) {
            Text(
                "Your subscription is inactive. Activate a plan on the website to connect.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The picker is locked while the tunnel is UP or while busy, so the selection can only
            // change while fully disconnected and idle.
            LocationSelector(servers, selectedServerId, enabled = !connected && !busy, onSelect = onSelectServer)

            Spacer(Modifier.height(16.dp))

            // One button serves both actions, and the branch on connected is taken at click time.
            Button(
                onClick = { if (connected) onDisconnect() else onConnectRequested() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy && (connected || selectedServerId != null),
                colors = if (connected) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surface)
                         else ButtonDefaults.buttonColors(),
            ) {
                // While busy the spinner replaces the label, and the button is disabled at the
                // same time.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                } else {
                    Text(if (connected) "Disconnect" else "Connect")
                }
            }
        }

        // The weighted spacer takes all leftover height in the column, pushing the logout button
        // to the bottom.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onLogout) { Text("Log out") }
    }
}

@Composable
private fun LocationSelector(
    servers: List<Server>,
    selectedServerId: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // Only the menu's open state lives here; it is plain remember, so it is not saved across
    // activity recreation.
    var expanded by remember { mutableStateOf(false) }
    // Null when no id is selected or the id matches no server in the list, and in both cases the
    // label shows the loading text.
    val selected = servers.firstOrNull { it.id == selectedServerId }
    Box(Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled && servers.isNotEmpty()) { expanded = true },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // listOfNotNull drops missing parts, so a server with no flag shows just its
                    // country with no leading space.
                    Text(
                        if (selected == null) "Loading locations…"
                        else listOfNotNull(selected.flag, selected.country).joinToString(" "),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The second line is omitted entirely when the selected server has no city.
                    selected?.city?.let {
                        Text(it, color = Color(0xFF94A3B8),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Choose location",
                    tint = Color(0xFF94A3B8))
            }
        }
        // The menu is anchored to the enclosing Box, and dismissing it only closes it without
        // changing the selection.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Item labels also include the city; clicking reports the id upward and closes the
            // menu, and the highlighted choice only changes once the caller passes the new id
            // back.
            servers.forEach { s ->
                DropdownMenuItem(
                    text = { Text(listOfNotNull(s.flag, s.country, s.city).joinToString(" ")) },
                    onClick = {
                        onSelect(s.id)
                        expanded = false
                    },
                )
            }
        }
    }
}
