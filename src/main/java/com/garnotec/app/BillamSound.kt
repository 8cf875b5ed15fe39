package com.garnotec.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * The success chime: a short system tone, so no sound file is needed. Never throws; a device
 * without audio simply stays quiet.
 */
object BillamSound {
    fun success(context: Context) {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            // Freed once the tone has played.
            Handler(Looper.getMainLooper()).postDelayed({ try { tone.release() } catch (_: Throwable) {} }, 400L)
        } catch (_: Throwable) {
            // No audio: the nudge still follows.
        }
    }
}
