package space.renroto.core.security

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.renroto.core.AudioQuality

/**
 * Microphone access. The desktop has no one to ask: access is granted while an input line can be
 * had, and denied otherwise.
 */
object AudioPermissionManager {
    enum class State { Granted, Denied }

    private val mutableState = MutableStateFlow(check())

    /** The last answer; [request] checks again. */
    val state: StateFlow<State> = mutableState.asStateFlow()

    /** Checks again whether an input line can be had, and publishes the answer. */
    fun request(): State = check().also { mutableState.value = it }

    private fun check(): State {
        val input = DataLine.Info(TargetDataLine::class.java, AudioQuality.default.format)
        return if (AudioSystem.isLineSupported(input)) State.Granted else State.Denied
    }
}
