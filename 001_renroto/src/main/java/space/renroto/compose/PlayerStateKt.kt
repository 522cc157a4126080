package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import space.renroto.core.AudioDevice
import space.renroto.core.AudioRecording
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

    // Reruns only when the recording changes; the coroutine for the previous recording is
    // cancelled first.
    LaunchedEffect(recording) {
        state.loadAsync(recording)
    }

    return state
}
