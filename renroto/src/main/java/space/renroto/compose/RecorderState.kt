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
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import space.renroto.core.AudioDevice
import space.renroto.core.AudioError
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.core.AudioRecordingSession
import space.renroto.core.logging.RenrotoLogger
import space.renroto.core.logging.renrotoLogger
import space.renroto.core.security.AudioPermissionManager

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

/**
 * Appends the level of [chunk], its peak magnitude times [gain] and at most 1, and keeps the last
 * [MAX_LIVE_AMPLITUDES] levels.
 */
internal fun List<Float>.plusLevel(chunk: AudioRecording, gain: Float = DEFAULT_LIVE_WAVEFORM_GAIN): List<Float> {
    val bytes = chunk.bytes
    val peak = if (chunk.quality.bitDepth == 8) {
        bytes.maxOfOrNull { abs((it.toInt() and 0xFF) - UINT8_MIDPOINT) / UINT8_MIDPOINT_D }
    } else {
        (0 until bytes.size - 1 step 2).maxOfOrNull {
            abs((bytes[it + 1].toInt() shl 8) or (bytes[it].toInt() and 0xFF)) / INT16_MAX_MAGNITUDE
        }
    } ?: 0.0
    return (this + minOf(1f, (peak * gain).toFloat())).takeLast(MAX_LIVE_AMPLITUDES)
}

/**
 * Records takes through an [AudioRecordingSession] and holds what a record button shows.
 *
 * Create it with [rememberRecorderState].
 */
class RecorderState(
    private val scope: CoroutineScope,
    quality: AudioQuality,
    device: AudioDevice.Input?,
    private val liveWaveformGain: Float,
    private val onRecordingCompleteCallback: () -> ((AudioRecording) -> Unit)?,
) {
    private val session = AudioRecordingSession(quality, device)
    private var levels: Job? = null

    var isRecording by mutableStateOf(false)
        private set

    /** Set while a take is being stopped and handed on. */
    var isProcessing by mutableStateOf(false)
        private set

    /** Set while microphone access is denied. */
    var needsPermission by mutableStateOf(false)
        private set

    /** Levels of the latest take, 0 to 1, one a captured chunk; kept after a stop until the next start. */
    var liveAmplitudes by mutableStateOf(emptyList<Float>())
        private set

    /** The failure of the last start, until [clearError]. */
    var error by mutableStateOf<AudioError?>(null)
        private set

    /** Asks for microphone access again. */
    suspend fun initialize() {
        needsPermission = AudioPermissionManager.request() == AudioPermissionManager.State.Denied
    }

    /** Starts a take, or stops the running one and hands it to the completion callback. */
    fun toggle() {
        scope.launch { if (isRecording) stop() else start() }
    }

    private suspend fun start() {
        liveAmplitudes = emptyList()
        session.start()
        val state = session.state.value
        if (state is AudioRecordingSession.State.Error) {
            logger.error("Recording did not start", state.error)
            error = state.error
            return
        }
        isRecording = true
        val chunks = session.audioFlow.value ?: return
        levels = scope.launch { chunks.collect { liveAmplitudes = liveAmplitudes.plusLevel(it, liveWaveformGain) } }
    }

    private suspend fun stop() {
        isProcessing = true
        session.stop()
        levels?.cancel()
        isRecording = false
        session.recording?.let { onRecordingCompleteCallback()?.invoke(it) }
        isProcessing = false
    }

    fun clearError() {
        error = null
    }

    /** Ends any take and frees the line. */
    fun release() {
        levels?.cancel()
        session.release()
    }
}
