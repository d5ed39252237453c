/*
 * Robolectric tests drive MainActivity's Compose screen through its merged semantics tree. They
 * read every shown text, type into fields found by label, press buttons and move the zoom slider,
 * then check both the screen and the activity's video track. Every click goes through idle(),
 * which drains the main looper and waits while "Connecting…" is on screen. The streaming test also
 * starts the token server from stubs/TokenServer.java as a separate java process.
 */
package com.prilatro.stwstream

import android.os.Looper.getMainLooper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var root: ViewRootForTest
    /**
     * This has to run before the activity property below builds the screen, and Kotlin runs
     * initializers in order; otherwise the callback would come too late and root would stay unset.
     */
    init {
        ViewRootForTest.onViewCreatedCallback = { root = it }
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val fields = listOf("Event ID", "Stream ID", "Display Name")

    private fun nodes() = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun texts(nodes: List<SemanticsNode> = nodes()) = nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /**
     * Takes the first node whose own texts include label; first throws when there is none, so a
     * missing label fails the test.
     */
    private fun node(label: String) = nodes().first { label in texts(listOf(it)) }.config

    private fun type(label: String, value: String) = node(label)[SemanticsActions.SetText].action!!(AnnotatedString(value))

    // Also waits out a token request, which runs off the main thread.
    private fun idle() {
        // At most 200 rounds of 25 ms, about 5 seconds; after that it returns quietly and leaves
        // the failure to the assertions.
        repeat(200) {
            shadowOf(getMainLooper()).idle()
            if ("Connecting…" !in texts()) return
            Thread.sleep(25)
        }
    }

    private fun click(label: String) {
        node(label)[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun launchShowsTheScreen() =
        assertTrue(texts().containsAll(fields + listOf("STW Stream App", "Local preview", "1.0x", "Start Preview", "Start Streaming")))

    @Test
    fun typedFieldsAreKept() {
        fields.forEach { type(it, "$it typed") }
        idle()
        assertEquals(fields.map { "$it typed" }, nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text })
    }

    @Test
    fun startPreviewAsksForPermissionThenStartsAndZooms() {
        click("Start Preview")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(activity.videoTrack == null && texts().any { it.startsWith("Asking for camera") })

        // Each 0 is PackageManager.PERMISSION_GRANTED, so the request is answered as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        idle()
        assertTrue(activity.videoTrack!!.run { capturing && renderers.size == 1 } && "Local preview" !in texts())
        assertTrue(texts().containsAll(listOf("Preview on", "Camera: FRONT")))

        // The first node with SetProgress is taken to be the zoom slider; setting it to 2.5 should
        // show "2.5x".
        nodes().first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(2.5f)
        idle()
        assertTrue("2.5x" in texts() && activity.videoTrack!!.zoom == 2.5f)
    }

    @Test
    fun streamsWithIdsAndTheTokenServerThenStops() {
        type("Event ID", "event-a")
        click("Start Streaming")
        assertTrue("Enter an Event ID and a Stream ID" in texts())
        type("Stream ID", "cam-a")
        // Both IDs are now set but no server is listening yet, so the request fails and the button
        // must not stay disabled.
        click("Start Streaming")
        assertTrue(texts().any { it.startsWith("Streaming failed") } && SemanticsProperties.Disabled !in node("Start Streaming"))

        val server = ProcessBuilder("java", "stubs/TokenServer.java").start()
        // Blocks until the server prints its first line, so it is listening before any click.
        server.inputStream.bufferedReader().readLine()
        try {
            // Two rounds check that a stopped stream can start again with new IDs.
            for (id in listOf("a", "b")) {
                type("Event ID", "event-$id")
                type("Stream ID", "cam-$id")
                click("Start Streaming")
                assertTrue(texts().containsAll(listOf("Live", "Room event-$id, publishing as cam-$id", "Stop Streaming")))

                click("Stop Streaming")
                assertTrue(texts().containsAll(listOf("Stream stopped", "Start Streaming")) && texts().none { it.startsWith("Room") })
            }
        } finally {
            // Stops the server even when an assertion throws, which frees port 8765.
            server.destroy()
        }
    }
}
