package space.renroto.core

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine

/** A Java Sound mixer, by the name that [AudioSystem.getMixerInfo] gives it. */
sealed interface AudioDevice {
    val name: String

    data class Input(override val name: String) : AudioDevice

    data class Output(override val name: String) : AudioDevice
}

/**
 * Opens a line of [type] in [quality]'s format on this device's mixer, or on the system's default
 * when there is no device.
 *
 * @throws AudioError when no such line can be had.
 */
fun <T : DataLine> AudioDevice?.openLine(type: Class<T>, quality: AudioQuality): T {
    val info = DataLine.Info(type, quality.format)
    val mixer = if (this == null) null else AudioSystem.getMixerInfo().firstOrNull { it.name == name }
        ?: throw AudioError("No audio device named \"$name\"")
    return try {
        type.cast(if (mixer == null) AudioSystem.getLine(info) else AudioSystem.getMixer(mixer).getLine(info)).apply { open() }
    } catch (e: Exception) {
        throw AudioError("No audio line can be opened", e)
    }
}
