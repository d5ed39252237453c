// Stand-in for LiveKit's participants (see the README).
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalVideoTrack

class LocalParticipant {
    fun createVideoTrack() = LocalVideoTrack()
}
