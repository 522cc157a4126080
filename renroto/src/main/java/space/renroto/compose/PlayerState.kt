@file:JvmName("RenrotoPlayerStateKt")

package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import space.renroto.core.AudioDevice
import space.renroto.core.AudioError
import space.renroto.core.AudioRecording
import space.renroto.core.openLine
import space.renroto.core.logging.RenrotoLogger
import space.renroto.core.logging.renrotoLogger

private val logger: RenrotoLogger = renrotoLogger("PlayerState")

/**
 * Creates and remembers a [PlayerState] instance in a Composable.
 *
 * The state is recreated when [device] changes and released when the composable is disposed.
 *
 * ### With Playback Completion Callback
 * ```kotlin
 * val playerState = rememberPlayerState(
 *     onPlaybackComplete = {
 *         println("Playback finished!")
 *     }
 * )
 * ```
 *
 * @param device Optional output device to route playback to.
 * @param onPlaybackComplete Optional callback invoked when playback finishes.
 * @return Remembered [PlayerState] instance.
 */
@Composable
fun rememberPlayerState(
    device: AudioDevice.Output? = null,
    onPlaybackComplete: (() -> Unit)? = null
): PlayerState {
    val scope = rememberCoroutineScope()
    // The state reads the callback through this holder, so a new lambda on recomposition takes
    // effect without recreating the player.
    val currentCallback by rememberUpdatedState(onPlaybackComplete)

    // Only a change of device builds a new player. The coroutine scope and the callback holder
    // stay the same across recreations.
    val state = remember(device) {
        PlayerState(
            scope = scope,
            device = device,
            onPlaybackCompleteCallback = { currentCallback }
        )
    }

    // Keyed on the instance, so a player replaced after a device change is released here, as well
    // as on leaving composition.
    DisposableEffect(state) {
        onDispose {
            state.release()
        }
    }

    return state
}

/**
 * Creates and remembers a [PlayerState] instance that loads the given recording.
 *
 * This is a convenience function for playback scenarios where you have
 * an [AudioRecording] and want it loaded into the player. The recording is
 * loaded again whenever it changes.
 *
 * ### With Playback Completion Callback
 * ```kotlin
 * val playerState = rememberPlayerState(
 *     recording = recording,
 *     onPlaybackComplete = {
 *         // Handle playback completion
 *         println("Playback finished!")
 *     }
 * )
 * ```
 *
 * @param recording Audio recording to load.
 * @param device Optional output device to route playback to.
 * @param onPlaybackComplete Optional callback invoked when playback finishes.
 * @return Remembered [PlayerState] instance that loads the recording.
 */
@Composable
fun rememberPlayerState(
    recording: AudioRecording,
    device: AudioDevice.Output? = null,
    onPlaybackComplete: (() -> Unit)? = null
): PlayerState {
    // Delegates so that recreation, callback tracking and release behave the same as the overload
    // without a recording.
    val state = rememberPlayerState(device, onPlaybackComplete)

    // Reruns when the recording or the player changes; the coroutine for the previous one is
    // cancelled first.
    LaunchedEffect(state, recording) {
        state.loadAsync(recording)
    }

    return state
}

/**
 * Plays a loaded [AudioRecording] on [device], or on the system's default output.
 *
 * Create it with [rememberPlayerState].
 */
class PlayerState(
    private val scope: CoroutineScope,
    private val device: AudioDevice.Output?,
    private val onPlaybackCompleteCallback: () -> (() -> Unit)?,
) {
    private var recording: AudioRecording? = null
    private var playback: Job? = null

    var isPlaying by mutableStateOf(false)
        private set

    /** Stops any playback and loads [recording] for the next [play]. */
    suspend fun loadAsync(recording: AudioRecording) {
        stop()
        this.recording = recording
    }

    /** Plays the loaded recording off the main thread; the completion callback runs at its end. */
    fun play() {
        val recording = recording ?: return
        stop()
        isPlaying = true
        playback = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val line = device.openLine(SourceDataLine::class.java, recording.quality)
                    try {
                        line.start()
                        // A tenth of a second at a time, so a stop takes effect soon.
                        val step = recording.quality.sampleRate / 10 * line.format.frameSize
                        for (offset in recording.bytes.indices step step) {
                            ensureActive()
                            line.write(recording.bytes, offset, minOf(step, recording.bytes.size - offset))
                        }
                        line.drain()
                    } finally {
                        line.close()
                    }
                }
                isPlaying = false
                onPlaybackCompleteCallback()?.invoke()
            } catch (e: AudioError) {
                logger.error("Playback failed", e)
                isPlaying = false
            }
        }
    }

    /** Ends playback early, without the completion callback. */
    fun stop() {
        playback?.cancel()
        playback = null
        isPlaying = false
    }

    /** Stops playback, which frees the line. */
    fun release() = stop()
}
