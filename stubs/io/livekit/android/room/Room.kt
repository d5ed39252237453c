// Stand-in for LiveKit's Room (see the README).
package io.livekit.android.room

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant

class Room {
    val localParticipant = LocalParticipant()

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}
}
