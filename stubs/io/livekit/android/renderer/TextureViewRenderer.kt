// Stand-in for LiveKit's renderer (see the README): it draws nothing.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView

open class TextureViewRenderer(context: Context) : TextureView(context)
