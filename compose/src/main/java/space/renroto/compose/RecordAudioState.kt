package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import space.renroto.core.AudioDevice
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.core.AudioRecordingSession
import space.renroto.core.security.AudioPermissionManager

/**
 * Represents the state of the audio recording button UI.
 *
 * ## States
 *
 * 1. **NotReady** - Audio permissions are not granted yet.
 * 2. **Ready** - A recording session is available.
 * 3. **Error** - An error occurred.
 *
 * Being a sealed class, `when` expressions over this state can be checked
 * for exhaustiveness at compile time.
 *
 * @see RecordAudioButton for the UI that uses this state
 */
public sealed class RecordAudioState {

    /**
     * Permissions are not yet granted.
     *
     * @property permissionsState The current state of audio permissions
     */
    public class NotReady internal constructor(
        public val permissionsState: AudioPermissionManager.State,
    ) : RecordAudioState()

    /**
     * Permissions are granted and an audio recording session is available.
     *
     * @property session The active audio recording session
     */
    public class Ready internal constructor(
        public val session: AudioRecordingSession,
        private val onSend: () -> Unit,
    ) : RecordAudioState() {

        /**
         * Invokes the send callback for the current recording.
         */
        public suspend fun send(): Unit {
            // What sending does is decided entirely by the callback given at construction. The
            // constructor is internal, so code outside this module can read a Ready state and call
            // send, but cannot create one with its own callback.
            onSend()
        }
    }

    /**
     * An error occurred.
     *
     * @property cause The error that occurred (Throwable)
     */
    public class Error internal constructor(
        public val cause: Throwable,
    ) : RecordAudioState()
}

/**
 * Creates and remembers the state of a [RecordAudioButton].
 *
 * It is [RecordAudioState.NotReady] while the microphone is not granted, then
 * [RecordAudioState.Ready] with a session on [preferredInput], whose send hands the finished take
 * to [onSend]. The session is released when it leaves composition.
 */
@Composable
public fun rememberRecordAudioState(
    preferredInput: AudioDevice.Input? = null,
    onSend: (AudioRecording) -> Unit = {},
): RecordAudioState {
    val currentOnSend by rememberUpdatedState(onSend)
    val permission by AudioPermissionManager.state.collectAsState()
    // Asks once on entering; the permission button asks again.
    LaunchedEffect(Unit) { AudioPermissionManager.request() }

    val state = remember(permission, preferredInput) {
        try {
            if (permission == AudioPermissionManager.State.Granted) {
                val session = AudioRecordingSession(AudioQuality.default, preferredInput)
                RecordAudioState.Ready(session) { session.recording?.let { currentOnSend(it) } }
            } else {
                RecordAudioState.NotReady(permission)
            }
        } catch (e: Exception) {
            RecordAudioState.Error(e)
        }
    }
    DisposableEffect(state) {
        onDispose { (state as? RecordAudioState.Ready)?.session?.release() }
    }
    return state
}
