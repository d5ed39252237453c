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
    init {
        ViewRootForTest.onViewCreatedCallback = { root = it }
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun nodes() = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun texts(nodes: List<SemanticsNode> = nodes()) = nodes.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    private fun node(label: String) = nodes().first { label in texts(listOf(it)) }.config

    private fun type(label: String, value: String) = node(label)[SemanticsActions.SetText].action!!(AnnotatedString(value))

    private fun idle() = shadowOf(getMainLooper()).idle()

    @Test
    fun launchShowsTheScreenAndKeepsWhatIsTyped() {
        val fields = listOf("Event ID", "Stream ID", "Display Name")
        assertTrue(texts().containsAll(fields + listOf("STW Stream App", "Local preview", "1.0x", "Start Preview", "Start Streaming")))
        fields.forEach { type(it, "$it typed") }
        idle()
        assertEquals(fields.map { "$it typed" }, nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text })
    }
}
