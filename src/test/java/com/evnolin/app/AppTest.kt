/*
 * Drives MainActivity end to end under Robolectric against BackendStandIn, an in-memory HTTP
 * backend on a local port, and checks on-screen text. The helpers build on one another: submit
 * fills the form, signUp registers, and signInActive pays for the account and logs back in.
 * Android's VPN consent screen is never shown; connect answers the intent that was started for a
 * result through the Robolectric shadow.
 */
package com.evnolin.app

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evnolin.app.data.Network
import com.evnolin.app.data.SessionManager
import com.evnolin.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val INACTIVE = "Your subscription is inactive. Activate a plan on the website to connect."

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new instance for each test, so every test gets an empty backend. baseUrl is
     * set here, during construction, before the rule below launches MainActivity.
     */
    private val backend = BackendStandIn().also { Network.baseUrl = it.url }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopBackend() = backend.shutdown()

    /**
     * Polls for up to 5000 ms until some node's text equals this string exactly, and fails the
     * test on timeout.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * It waits first because the button appears only once the screen has switched. The fields are
     * found by their label text.
     */
    private fun submit(button: String, email: String, password: String) {
        waitFor(button)
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText(button).performClick()
    }

    private fun signUp(email: String) {
        submit("Create account", email, "secret")
        waitFor("Log out")
    }

    /**
     * activate only sets the flag inside the backend. Logging out and in again makes the app
     * receive the account anew, and the wait holds until the server list shows its Germany entry.
     */
    private fun signInActive(email: String) {
        signUp(email)
        backend.activate(email)
        rule.onNodeWithText("Log out").performClick()
        submit("Log in", email, "secret")
        waitFor("\uD83C\uDDE9\uD83C\uDDEA Germany")
    }

    /** A new start of the app: a new Activity and so a new MainViewModel. */
    private fun restart() {
        // The old activity is destroyed first, so only persisted data can reach the new one.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * This is a separate SessionManager on the application context, so a test can read or plant
     * the stored token without the UI.
     */
    private fun session() = SessionManager(ApplicationProvider.getApplicationContext())

    private fun storedToken() = runBlocking { session().load() }

    /** Connect, then "Encrypt my traffic", then Android's consent answered with resultCode. */
    private fun connect(resultCode: Int) {
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Encrypt my traffic").performClick()
        // nextStartedActivityForResult takes the consent intent off Robolectric's queue, and
        // receiveResult hands resultCode back to the activity as the system dialog would.
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, null)
        rule.waitForIdle()
    }

    @Test fun startShowsLoginScreen() {
        waitFor("Log in")
        listOf("Email", "Password", "Create account").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test fun createAccount() {
        signUp("ann@example.com")
        listOf("ann@example.com", "Disconnected", INACTIVE).forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Log out").performClick()
        // Registering the same email again makes the backend answer 409, which the screen must
        // show as this message.
        submit("Create account", "ann@example.com", "other")
        waitFor("That email is already registered")
    }

    @Test fun logIn() {
        signUp("bo@example.com")
        rule.onNodeWithText("Log out").performClick()
        submit("Log in", "bo@example.com", "wrong")
        waitFor("Invalid email or password")
        // The padded email still logs in, although the backend looks emails up exactly as sent.
        submit("Log in", "  bo@example.com ", "secret")
        waitFor("Log out")
        rule.onNodeWithText("bo@example.com").assertIsDisplayed()
    }

    @Test fun sessionRestore() {
        signUp("cy@example.com")
        restart()
        waitFor("Log out")
        rule.onNodeWithText("cy@example.com").assertIsDisplayed()

        // Plants a token the backend never issued, so its auth/me answers 401. The next start must
        // end on the login screen with the token cleared.
        runBlocking { session().save("revoked") }
        restart()
        waitFor("Log in")
        assertNull(storedToken())
    }

    @Test fun logOut() {
        signUp("di@example.com")
        rule.onNodeWithText("Log out").performClick()
        waitFor("Log in")
        assertNull(storedToken())
        restart()
        waitFor("Log in")
    }

    @Test fun chooseLocation() {
        signInActive("eve@example.com")
        rule.onNodeWithText("Frankfurt").assertIsDisplayed()
        connect(Activity.RESULT_OK)
        waitFor("Disconnect")
        rule.onNodeWithText("Disconnect").performClick()
        waitFor("Disconnected")

        rule.onNodeWithContentDescription("Choose location").performClick()
        rule.onNodeWithText("\uD83C\uDDE9\uD83C\uDDEA Germany Frankfurt").assertIsDisplayed()
        rule.onNodeWithText("\uD83C\uDDEF\uD83C\uDDF5 Japan Tokyo").assertIsDisplayed()
        rule.onNodeWithText("\uD83C\uDDF3\uD83C\uDDF1 Netherlands Amsterdam").performClick()
        rule.onNodeWithText("\uD83C\uDDF3\uD83C\uDDF1 Netherlands").assertIsDisplayed()
        rule.onNodeWithText("Amsterdam").assertIsDisplayed()
        // The config cached for Frankfurt is dropped: the next connect fetches Amsterdam's.
        connect(Activity.RESULT_OK)
        waitFor("Connected")
        // These are server ids in issue order: 1 from the Frankfurt connect and 2 from Amsterdam
        // after the location change.
        assertEquals(listOf(1, 2), backend.configsIssued)
    }

    @Test fun connect() {
        signInActive("flo@example.com")
        rule.onNodeWithText("Connect").performClick()
        // Cancel on the app's own prompt must close it without asking Android for consent.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Encrypt my traffic").assertDoesNotExist()
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)

        // A refused consent must leave the tunnel down and request no config.
        connect(Activity.RESULT_CANCELED)
        rule.onNodeWithText("Disconnected").assertIsDisplayed()
        assertEquals(emptyList<Int>(), backend.configsIssued)

        connect(Activity.RESULT_OK)
        waitFor("Connected")
        rule.onNodeWithText("Disconnect").assertIsDisplayed()
        rule.onNodeWithContentDescription("Choose location").assertIsNotEnabled()
        assertEquals(listOf(1), backend.configsIssued)
    }

    @Test fun disconnect() {
        signInActive("gus@example.com")
        connect(Activity.RESULT_OK)
        waitFor("Disconnect")
        rule.onNodeWithText("Disconnect").performClick()
        waitFor("Disconnected")
        rule.onNodeWithText("Connect").assertIsDisplayed()
    }

    @Test fun inactiveSubscriptionCannotConnect() {
        signUp("hal@example.com")
        rule.onNodeWithText(INACTIVE).assertIsDisplayed()
        rule.onNodeWithText("Connect").assertDoesNotExist()
        rule.onNodeWithContentDescription("Choose location").assertDoesNotExist()

        // ViewModelProvider returns the activity's existing MainViewModel, so the call reaches the
        // state the screen shows. The call goes around the hidden Connect button to check that an
        // inactive account is still refused.
        val viewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        rule.runOnUiThread { viewModel.onVpnPermissionGranted() }
        // waitForIdle inside the condition lets pending work finish before error is read.
        rule.waitUntil(5000) { rule.waitForIdle(); viewModel.ui.value.error != null }
        assertEquals("Your subscription is inactive. Activate a plan to connect.", viewModel.ui.value.error)
    }
}
