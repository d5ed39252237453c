// Stand-in for LiveKit's participants (see the README).
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalVideoTrack

open class Participant {
    var identity: Identity? = null

    @JvmInline
    value class Identity(val value: String)
}

class LocalParticipant : Participant() {
    fun createVideoTrack() = LocalVideoTrack()

    /**
     * Always true here, with nothing sent.
     */
    suspend fun publishVideoTrack(track: LocalVideoTrack) = true

    fun unpublishTrack(track: LocalVideoTrack, stopOnUnpublish: Boolean) {}

    suspend fun setMicrophoneEnabled(enabled: Boolean) = true
}
