package space.renroto.core

import java.io.ByteArrayOutputStream
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Captured chunks per second: each holds 10 ms of audio. */
private const val CHUNKS_PER_SECOND = 100

/**
 * Records one take at a time from [device], or from the system's default input when it is null.
 *
 * [start] captures until [stop], which keeps the take in [recording]; [reset] drops it.
 */
class AudioRecordingSession(private val quality: AudioQuality, private val device: AudioDevice.Input?) {
    sealed interface State {
        data object Idle : State
        data object Recording : State
        data object Paused : State
        data object Stopped : State
        data class Error(val error: AudioError) : State
    }

    private val mutableState = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val mutableAudioFlow = MutableStateFlow<Flow<AudioRecording>?>(null)

    /** Null until a take starts, then the take's PCM chunks as they are captured. */
    val audioFlow: StateFlow<Flow<AudioRecording>?> = mutableAudioFlow.asStateFlow()

    /** The finished take, from [stop] until [reset] or the next [start]. */
    var recording: AudioRecording? = null
        private set

    private val scope = CoroutineScope(Dispatchers.IO)
    private var capture: Job? = null
    private var take = ByteArrayOutputStream()

    /** Starts a take and returns once capture runs. A device that can't be had gives [State.Error]. */
    suspend fun start() {
        if (capture != null) return
        val line = try {
            device.openLine(TargetDataLine::class.java, quality)
        } catch (e: AudioError) {
            mutableState.value = State.Error(e)
            return
        }
        val chunks = MutableSharedFlow<AudioRecording>(extraBufferCapacity = CHUNKS_PER_SECOND, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val bytes = ByteArrayOutputStream().also { take = it }
        recording = null
        line.start()
        capture = scope.launch {
            val buffer = ByteArray(quality.format.frameSize * (quality.sampleRate / CHUNKS_PER_SECOND))
            try {
                while (isActive) {
                    val read = line.read(buffer, 0, buffer.size)
                    bytes.write(buffer, 0, read)
                    chunks.tryEmit(AudioRecording(buffer.copyOf(read), quality))
                }
            } finally {
                line.close()
            }
        }
        mutableAudioFlow.value = chunks
        mutableState.value = State.Recording
    }

    /** Ends the take and keeps it in [recording]. */
    suspend fun stop() {
        val job = capture ?: return
        capture = null
        job.cancelAndJoin()
        recording = AudioRecording(take.toByteArray(), quality)
        mutableState.value = State.Stopped
    }

    /** Ends any take, drops it and goes back to [State.Idle]. */
    suspend fun reset() {
        capture?.cancelAndJoin()
        capture = null
        recording = null
        mutableAudioFlow.value = null
        mutableState.value = State.Idle
    }

    /** Ends any take and frees the line; the session is not used again. */
    fun release() = scope.cancel()
}
