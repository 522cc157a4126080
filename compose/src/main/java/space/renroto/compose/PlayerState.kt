package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import space.renroto.core.AudioDevice
import space.renroto.core.AudioRecording

/**
 * Creates and remembers a [PlayerState] instance for audio playback.
 *
 * The [PlayerState] is recreated when [device] changes and is released
 * when it leaves the composition.
 *
 * Audio has to be loaded into the returned state (for example with
 * [PlayerState.loadAsync]) before playback can begin.
 *
 * ## Usage
 * ```
 * val playerState = rememberPlayerState(onPlaybackComplete = {
 *     // Called when playback finishes
 * })
 * ```
 *
 * ## With Auto-Load
 * ```
 * val playerState = rememberPlayerState(
 *     recording = audioRecording,
 *     onPlaybackComplete = { ... }
 * )
 *
 * // playerState loads audioRecording automatically
 * ```
 *
 * @param device Optional output device to use for playback
 * @param onPlaybackComplete Optional callback invoked when playback completes
 * @return A [PlayerState] instance scoped to the composable
 */
@Composable
public fun rememberPlayerState(
    device: AudioDevice.Output? = null,
    onPlaybackComplete: (() -> Unit)? = null,
): PlayerState {
    // This scope is cancelled when the composable leaves the composition, which ends any work the
    // player state runs in it.
    val coroutineScope = rememberCoroutineScope()
    // Wrapping the callback lets it change between recompositions without being a key, so a new
    // lambda never rebuilds or releases the player.
    val currentOnComplete = rememberUpdatedState(onPlaybackComplete)

    // The state reads the latest callback lazily so it survives recompositions
    val playerState = remember(device) {
        PlayerState(coroutineScope, device) { currentOnComplete.value }
    }

    // Keyed on the instance, so when a new device creates a new state, the previous one is
    // released. Leaving the composition releases the current one.
    DisposableEffect(playerState) {
        onDispose { playerState.release() }
    }

    return playerState
}

/**
 * Creates a [PlayerState] and automatically loads the given [recording].
 *
 * This is a convenience overload for when you already have an [AudioRecording]
 * and want to prepare it for playback immediately. The recording is reloaded
 * whenever [recording] changes.
 *
 * @param recording The [AudioRecording] to load for playback
 * @param device Optional output device to use for playback
 * @param onPlaybackComplete Optional callback invoked when playback completes
 * @return A [PlayerState] that loads [recording]
 */
@Composable
public fun rememberPlayerState(
    recording: AudioRecording,
    device: AudioDevice.Output? = null,
    onPlaybackComplete: (() -> Unit)? = null,
): PlayerState {
    val state = rememberPlayerState(device, onPlaybackComplete)
    // A new recording or player cancels the previous load coroutine and starts another, so the
    // current player ends up with the latest recording.
    LaunchedEffect(state, recording) { state.loadAsync(recording) }
    return state
}
