/*
 * Launches MainActivity against a fresh in-memory backend, waits up to 5000 ms for the Log in
 * text, then prints the whole semantics tree to standard output.
 */
package com.evnolin.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.evnolin.app.data.Network
import com.evnolin.backend.BackendStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric, against the backend stand-in, and prints its first screen:
 * `./build.sh test -Dtest=StartApp` (not one of the tests). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val backend = BackendStandIn().also { Network.baseUrl = it.url }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(5000) { rule.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
        // useUnmergedTree lists each child node separately instead of folding it into its
        // clickable or labelled parent.
        println(rule.onRoot(useUnmergedTree = true).printToString())
        backend.shutdown()
    }
}
