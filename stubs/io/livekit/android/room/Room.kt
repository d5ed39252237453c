// Stand-in for LiveKit's Room (see the README).
package io.livekit.android.room

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.util.Base64
import org.json.JSONObject

class Room {
    var name: String? = null
    val localParticipant = LocalParticipant()

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    /**
     * url is never contacted, unlike LiveKit's connect, which joins the server.
     */
    suspend fun connect(url: String, token: String) {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
        name = claims.getJSONObject("video").getString("room")
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
    }

    fun disconnect() {}
}
