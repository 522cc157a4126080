package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import space.renroto.core.AudioDevice
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.core.logging.RenrotoLogger
import space.renroto.core.logging.renrotoLogger

private val logger: RenrotoLogger = renrotoLogger("RecorderState")

private const val MAX_LIVE_AMPLITUDES = 100

/**
 * Nominal maximum magnitude of a signed 16-bit PCM sample (`Short.MIN_VALUE`).
 */
private const val INT16_MAX_MAGNITUDE: Double = 32768.0

/**
 * The unsigned-8-bit-PCM sample that represents digital silence (`128`), i.e.
 * the origin an unsigned PCM sample is centered around.
 */
private const val UINT8_MIDPOINT = 128

/** [UINT8_MIDPOINT] as [Double]. */
private const val UINT8_MIDPOINT_D = UINT8_MIDPOINT.toDouble()

/**
 * Default amplitude multiplier applied to live-waveform bar heights.
 */
private const val DEFAULT_LIVE_WAVEFORM_GAIN = 4.0f

/**
 * Creates and remembers a [RecorderState] instance in a Composable.
 *
 * Automatically initializes the recorder and cleans up resources when the composable is disposed.
 * The state is recreated when [quality] or [device] changes.
 *
 * ### With automatic completion callback
 * ```kotlin
 * var completedRecording by remember { mutableStateOf<AudioRecording?>(null) }
 *
 * val recorderState = rememberRecorderState(
 *     onRecordingComplete = { recording ->
 *         // Called automatically when recording stops
 *         completedRecording = recording
 *     }
 * )
 * ```
 *
 * @param quality Audio quality settings for recording.
 * @param device Optional input device to record from.
 * @param liveWaveformGain Linear amplitude multiplier for the live waveform bars.
 *   Defaults to [DEFAULT_LIVE_WAVEFORM_GAIN].
 * @param onRecordingComplete Optional callback invoked when recording stops with the completed [AudioRecording].
 * @return Remembered [RecorderState] instance.
 */
@Composable
fun rememberRecorderState(
    quality: AudioQuality = AudioQuality.default,
    device: AudioDevice.Input? = null,
    liveWaveformGain: Float = DEFAULT_LIVE_WAVEFORM_GAIN,
    onRecordingComplete: ((AudioRecording) -> Unit)? = null
): RecorderState {
    val scope = rememberCoroutineScope()
    // Lets a changed completion callback take effect without rebuilding the recorder, since the
    // state reads it through this holder.
    val currentCallback by rememberUpdatedState(onRecordingComplete)
    // Keyed only on quality and device. A changed liveWaveformGain is ignored until one of those
    // changes and a new recorder is built.
    val state = remember(quality, device) {
        RecorderState(
            scope = scope,
            quality = quality,
            device = device,
            liveWaveformGain = liveWaveformGain,
            onRecordingCompleteCallback = { currentCallback }
        )
    }

    // Runs once per recorder instance. It is cancelled if the composable leaves before
    // initialization finishes, or if the recorder is replaced.
    LaunchedEffect(state) {
        state.initialize()
    }

    // Releases a replaced recorder as well as the current one when the composable is disposed.
    DisposableEffect(state) {
        onDispose {
            state.release()
        }
    }

    return state
}
