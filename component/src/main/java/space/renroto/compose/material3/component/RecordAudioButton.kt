@file:JvmName("RecorderStateRecordAudioButtonKt")

package space.renroto.compose.material3.component

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import space.renroto.compose.AudioWaveform
import space.renroto.compose.RecorderState
import space.renroto.compose.WaveformColors
import space.renroto.compose.WaveformStyle
import space.renroto.compose.material3.icons.Mic
import space.renroto.compose.material3.icons.Stop
import space.renroto.compose.rememberRecorderState
import space.renroto.core.AudioError

/**
 * Toggle button for recording: tap to start, tap again to stop.
 *
 * While recording, the button shows a stop icon and a mirrored waveform
 * (via [AudioWaveform]) driven by [RecorderState.liveAmplitudes].
 * A permission button is shown instead when recording permission is needed,
 * and an error dialog is shown while the state holds an error.
 *
 * @param modifier The modifier for this composable.
 * @param state The [RecorderState] from [rememberRecorderState].
 * @param showWaveform Show live amplitude feedback while recording (default true).
 */
@Composable
fun RecordAudioButton(
    modifier: Modifier = Modifier,
    state: RecorderState = rememberRecorderState(),
    showWaveform: Boolean = true,
) {
    // Read once into a local so the null check below can smart-cast; a property of another class
    // cannot be smart-cast.
    val error: AudioError? = state.error

    // animateContentSize smooths the width change when the waveform appears or disappears.
    Row(
        modifier = modifier.animateContentSize(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (state.needsPermission) {
            AudioPermissionButton(state)
        } else {
            RecordToggleButton(state)
        }

        // The waveform also stays visible after recording stops, for as long as liveAmplitudes
        // still holds values, so the last take remains on screen.
        if (showWaveform && (state.isRecording || state.liveAmplitudes.isNotEmpty())) {
            AudioWaveform(
                amplitudes = state.liveAmplitudes,
                modifier = Modifier
                    .height(40.dp)
                    .width(120.dp)
                    .padding(horizontal = 8.dp),
                style = WaveformStyle.Mirrored(),
                colors = WaveformColors.solidColor(MaterialTheme.colorScheme.primary)
            )
        }
    }

    // The dialog shows whenever state.error is non-null; dismissing it calls clearError.
    if (error != null) {
        ErrorDialog(
            error = error,
            onDismiss = { state.clearError() }
        )
    }
}

@Composable
private fun RecordToggleButton(state: RecorderState) {
    FilledIconButton(
        onClick = state::toggle,
        enabled = !state.isProcessing
    ) {
        when {
            // Processing is checked before recording, so the spinner wins even if both flags are
            // set; the button is also disabled then, so toggle cannot fire mid-processing.
            state.isProcessing -> CircularProgressIndicator(modifier = Modifier.size(20.dp))
            state.isRecording -> Icon(Icons.Filled.Stop, "Stop recording")
            else -> Icon(Icons.Filled.Mic, "Start recording")
        }
    }
}
