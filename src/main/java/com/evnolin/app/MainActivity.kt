/*
 * Hosts the app's Compose UI: the activity puts AppRoot on a themed full-screen surface, and
 * AppRoot reads the UI and VPN state flows from MainViewModel to pick a loading, login or home
 * screen. Connecting takes two steps in order. The home screen's connect request only opens an
 * in-app disclosure dialog, and confirming that dialog asks the system for VPN consent. Within
 * this file, onVpnPermissionGranted runs only when that consent is already held or the system
 * prompt returns RESULT_OK.
 */
package com.evnolin.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evnolin.app.ui.HomeScreen
import com.evnolin.app.ui.LoginScreen
import com.evnolin.app.ui.theme.AegisTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AegisTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { AppRoot() }
            }
        }
    }
}

@Composable
fun AppRoot(viewModel: MainViewModel = viewModel()) {
    val context = LocalContext.current
    // Both flows are collected only while the lifecycle is at least STARTED, so the screen
    // recomposes from their latest values when the app comes back to the foreground.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val vpnState by viewModel.vpnState.collectAsStateWithLifecycle()
    // Kept with remember, so the dialog flag survives recomposition but starts false again
    // whenever this composition is created anew.
    var showDisclosure by remember { mutableStateOf(false) }

    // VPN permission launcher.
    val vpnConsentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Any other result code, such as the user backing out of the system prompt, does
            // nothing, so no connection is started.
            viewModel.onVpnPermissionGranted()
        }
    }

    when {
        // Branch order matters: loading hides every other screen, and the home screen is reached
        // only when loading is false and loggedIn is true.
        ui.loading -> LoadingScreen()
        !ui.loggedIn -> LoginScreen(
            busy = ui.busy,
            error = ui.error,
            onLogin = viewModel::login,
            onRegister = viewModel::register,
        )
        else -> HomeScreen(
            email = ui.user?.email ?: "",
            isActive = ui.user?.isActive == true,
            vpnState = vpnState,
            busy = ui.busy,
            servers = ui.servers,
            selectedServerId = ui.selectedServerId,
            onSelectServer = viewModel::selectServer,
            onConnectRequested = { showDisclosure = true },
            onDisconnect = viewModel::disconnect,
            onLogout = viewModel::logout,
        )
    }

    // Drawn after the when block, so the dialog overlays whichever screen is showing; dismissing
    // it by tapping outside or pressing Cancel only clears the flag and never reaches the view
    // model.
    if (showDisclosure) {
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            title = { Text("Your traffic will be encrypted") },
            text = {
                Text(
                    "EvnoLin encrypts your internet traffic so your ISP and other " +
                    "observers see only encrypted bytes (via VLESS + REALITY, XHTTP, stealth " +
                    "mode). All your apps\u2019 traffic goes through the tunnel. DNS never " +
                    "leaves the tunnel. You can disconnect at any time by tapping Disconnect.\n\n" +
                    "EvnoLin does NOT guarantee anonymity (it is not Tor) and does NOT bypass " +
                    "Google Play payments on other platforms. There is no ad network and no " +
                    "third-party analytics SDK in this app."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDisclosure = false
                    requestSystemConsentThenConnect(context, vpnConsentLauncher, viewModel)
                }) { Text("Encrypt my traffic") }
            },
            dismissButton = {
                TextButton(onClick = { showDisclosure = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Full-screen centred spinner, shown while ui.loading is true.
 */
@Composable
private fun LoadingScreen() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Runs the system consent step that follows the disclosure dialog, with two outcomes: either the
 * view model is told at once, or the launcher's callback in AppRoot decides later.
 */
private fun requestSystemConsentThenConnect(
    context: Context,
    vpnConsentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    viewModel: MainViewModel,
) {
    // VpnService.prepare returns null when this app already holds VPN consent, so no system dialog
    // is shown on repeat connects.
    val prepareIntent: Intent? = VpnService.prepare(context)
    if (prepareIntent != null) {
        vpnConsentLauncher.launch(prepareIntent)
    } else {
        viewModel.onVpnPermissionGranted()
    }
}
