// Stand-in for LiveKit's Android SDK (see the README): just what the app calls, under the real names.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * appContext is ignored here, unlike LiveKit's create.
     */
    fun create(appContext: Context) = Room()
}
