// Stand-in for LiveKit's camera track (see the README).
package io.livekit.android.room.track

import android.view.View

class LocalVideoTrack {
    val options = LocalVideoTrackOptions()
    var capturing = false
    val renderers = mutableListOf<View>()

    // Not in the real SDK (its camera capturer zooms): the plainest place for the app's zoom.
    var zoom = 1f

    /**
     * Only sets the flag; LiveKit's opens the camera.
     */
    fun startCapture() { capturing = true }

    fun addRenderer(renderer: View) { renderers += renderer }
}

class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

enum class CameraPosition { FRONT, BACK }
