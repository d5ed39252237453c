/*
 * Runs a one-screen camera streaming app. MainActivity keeps all screen state in Compose state
 * fields and passes it, with callbacks, into the stateless StreamScreen composable, which is
 * wrapped in StwStreamTheme. Start Preview checks camera and microphone permission, then creates
 * one local video track from the LiveKit room, starts capture and draws the track into the
 * TextureViewRenderer that the screen's AndroidView created. Start Streaming posts the event ID,
 * stream ID and display name as JSON to a token server, connects the room with the returned URL
 * and token, publishes the preview track and enables the microphone. Stop Streaming unpublishes
 * the track without stopping it and then disconnects.
 */
package com.prilatro.stwstream

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.LocalVideoTrack
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no state of its own apart from scroll position: every shown value comes from the caller,
 * and every user action goes back out through one of the callbacks, so MainActivity decides what
 * each action changes.
 */
@Composable
private fun StreamScreen(
    eventId: String,
    streamId: String,
    displayName: String,
    statusText: String,
    roomText: String,
    cameraText: String,
    zoomLevel: Float,
    isPreviewReady: Boolean,
    isBusy: Boolean,
    isStreaming: Boolean,
    onEventIdChange: (String) -> Unit,
    onStreamIdChange: (String) -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onZoomChange: (Float) -> Unit,
    onStartPreview: () -> Unit,
    onStartStreaming: () -> Unit,
    onStopStreaming: () -> Unit,
    onRendererReady: (TextureViewRenderer) -> Unit
) {
    // The whole form scrolls, so the lower fields and buttons can still be reached when the
    // content is taller than the screen, for example while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF111418))
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            text = "STW Stream App",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        // The height follows the width at 16:9, so a box 360dp wide is 202.5dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center
        ) {
            // AndroidView calls the factory when it creates the view. The new renderer is handed
            // to onRendererReady so the activity can initialise and keep it before any track is
            // drawn into it.
            AndroidView(
                factory = remember(onRendererReady) {
                    { context: Context ->
                        TextureViewRenderer(context).also(onRendererReady)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // isPreviewReady is true once a video track exists, so this placeholder shows only
            // before the first preview or stream.
            if (!isStreaming && !isPreviewReady) {
                Text(
                    text = "Local preview",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        OutlinedTextField(
            value = eventId,
            onValueChange = onEventIdChange,
            label = { Text("Event ID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = streamId,
            onValueChange = onStreamIdChange,
            label = { Text("Stream ID") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        OutlinedTextField(
            value = displayName,
            onValueChange = onDisplayNameChange,
            label = { Text("Display Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Surface(
            color = Color(0xFF1B2229),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp)
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = statusText,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Each detail line is left out while its text is blank, so the line vanishes when
                // stopStreaming clears roomText.
                if (roomText.isNotBlank()) {
                    Text(
                        text = roomText,
                        color = Color(0xFF9FB3C8),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (cameraText.isNotBlank()) {
                    Text(
                        text = cameraText,
                        color = Color(0xFF9FB3C8),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        Surface(
            color = Color(0xFF1B2229),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Zoom", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    Text("${"%.1f".format(zoomLevel)}x", color = Color(0xFF9FB3C8), style = MaterialTheme.typography.bodyMedium)
                }
                // With 5 steps over 1 to 4 the slider snaps to 6 intervals of 0.5: 1, 1.5, 2, 2.5,
                // 3, 3.5 and 4.
                Slider(
                    value = zoomLevel,
                    onValueChange = onZoomChange,
                    valueRange = 1f..4f,
                    steps = 5
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Disabled while a connection attempt is running and while live. The streaming path
            // creates the preview itself if needed.
            Button(
                onClick = onStartPreview,
                enabled = !isBusy && !isStreaming,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2F6FED)
                )
            ) {
                Text("Start Preview")
            }

            // One button toggles between start and stop. It is disabled only while busy, which
            // blocks a second start while a connect is still in progress.
            Button(
                onClick = if (isStreaming) onStopStreaming else onStartStreaming,
                enabled = !isBusy,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isStreaming) Color(0xFFC2410C) else Color(0xFF168A5A)
                )
            ) {
                Text(if (isStreaming) "Stop Streaming" else "Start Streaming")
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
private fun StwStreamTheme(content: @Composable () -> Unit) {
    // Copies the current scheme and overrides eight colours, so any colour not listed keeps its
    // existing value.
    val colorScheme = MaterialTheme.colorScheme.copy(
        primary = Color(0xFF2F6FED),
        onPrimary = Color.White,
        secondary = Color(0xFF2EE59D),
        onSecondary = Color(0xFF111418),
        background = Color(0xFF111418),
        onBackground = Color.White,
        surface = Color(0xFF1B2229),
        onSurface = Color.White
    )

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}

class MainActivity : ComponentActivity() {
    /**
     * Compose state fields: writes from callbacks or from the streaming coroutine trigger
     * recomposition of Screen with the new values.
     */
    private var eventId by mutableStateOf("")
    private var streamId by mutableStateOf("")
    private var displayName by mutableStateOf("")
    private var statusText by mutableStateOf("Ready")
    private var roomText by mutableStateOf("")
    private var cameraText by mutableStateOf("")
    private var zoomLevel by mutableFloatStateOf(1f)
    private var isBusy by mutableStateOf(false)
    private var isStreaming by mutableStateOf(false)
    /**
     * Set by onRendererReady during the first composition. startPreview reads it, so it must be
     * assigned before a preview starts.
     */
    private lateinit var renderer: TextureViewRenderer
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity starts. The preview starts only when every requested
     * permission was granted.
     */
    private val permissionRequest = registerForActivityResult(RequestMultiplePermissions()) { answers ->
        if (answers.values.all { it }) startPreview()
    }
    /**
     * Created on first use, which is normally the renderer callback during first composition.
     */
    private val room by lazy { LiveKit.create(applicationContext) }
    /**
     * Null until the first preview. The track stays set after a stop, so the preview keeps showing
     * and a later start publishes the same track.
     */
    var videoTrack by mutableStateOf<LocalVideoTrack?>(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { StwStreamTheme { Screen() } }
    }

    @Composable
    private fun Screen() = StreamScreen(
        eventId, streamId, displayName, statusText, roomText, cameraText, zoomLevel, videoTrack != null, isBusy, isStreaming,
        onEventIdChange = { eventId = it },
        onStreamIdChange = { streamId = it },
        onDisplayNameChange = { displayName = it },
        onZoomChange = {
            zoomLevel = it
            videoTrack?.zoom = it
        },
        onStartPreview = {
            if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                startPreview()
            } else {
                statusText = "Asking for camera and microphone permission"
                permissionRequest.launch(permissions)
            }
        },
        onStartStreaming = ::startStreaming,
        onStopStreaming = ::stopStreaming,
        onRendererReady = {
            room.initVideoRenderer(it)
            renderer = it
        }
    )

    /**
     * Idempotent: if a track already exists, it is returned without starting capture or adding the
     * renderer again. Only the first call creates, starts and attaches a track, so both the
     * preview button and startStreaming can call it safely in any order.
     */
    private fun startPreview(): LocalVideoTrack = videoTrack ?: room.localParticipant.createVideoTrack().also { track ->
        track.startCapture()
        track.addRenderer(renderer)
        videoTrack = track
        statusText = "Preview on"
        cameraText = "Camera: ${track.options.position}"
    }

    private fun startStreaming() {
        // Both IDs are required by the token request. A display name may be empty.
        if (eventId.isBlank() || streamId.isBlank()) {
            statusText = "Enter an Event ID and a Stream ID"
            return
        }
        // Set before the coroutine starts so both buttons disable at once. The finally block
        // clears it.
        isBusy = true
        statusText = "Connecting…"
        // Builds the request body as UTF-8 JSON bytes, for example
        // {"room_name":"e1","participant_identity":"s1","participant_name":"Cam"}.
        val request = JSONObject().put("room_name", eventId).put("participant_identity", streamId)
            .put("participant_name", displayName).toString().toByteArray()
        lifecycleScope.launch {
            try {
                // The blocking HTTP exchange runs on the IO dispatcher. The coroutine then resumes
                // on the main thread, where the room calls and state writes happen.
                val answer = withContext(Dispatchers.IO) {
                    URL(getString(R.string.token_server_url)).openConnection().run {
                        // Setting doOutput makes an HTTP URLConnection send the body as a POST.
                        // Reading inputStream completes the request and parses the whole response
                        // as JSON.
                        doOutput = true
                        outputStream.write(request)
                        JSONObject(inputStream.reader().readText())
                    }
                }
                // The response must contain server_url and participant_token. If either key is
                // missing, getString throws and the catch below reports it.
                room.connect(answer.getString("server_url"), answer.getString("participant_token"))
                // Publishes the existing preview track, or creates and starts one first if no
                // preview was running.
                room.localParticipant.publishVideoTrack(startPreview())
                room.localParticipant.setMicrophoneEnabled(true)
                isStreaming = true
                statusText = "Live"
                roomText = "Room ${room.name}, publishing as ${room.localParticipant.identity?.value}"
            } catch (e: Exception) {
                statusText = "Streaming failed: ${e.message}"
            } finally {
                isBusy = false
            }
        }
    }

    private fun stopStreaming() {
        // Unpublishing with stopOnUnpublish false keeps the camera capturing, so the local preview
        // continues after the room disconnects.
        videoTrack?.let { room.localParticipant.unpublishTrack(it, stopOnUnpublish = false) }
        room.disconnect()
        isStreaming = false
        statusText = "Stream stopped"
        roomText = ""
    }
}
