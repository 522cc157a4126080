package space.renroto.core

import javax.sound.sampled.AudioFormat

/**
 * Format of recorded audio. 8-bit samples are unsigned PCM, 16-bit samples signed
 * little-endian PCM.
 */
data class AudioQuality(val sampleRate: Int, val bitDepth: Int, val channels: Int) {
    /** The Java Sound format of these settings. */
    val format: AudioFormat
        get() = AudioFormat(sampleRate.toFloat(), bitDepth, channels, bitDepth > 8, false)

    companion object {
        /** 44.1 kHz, 16-bit, mono. */
        val default = AudioQuality(44100, 16, 1)
    }
}
