/*
 * Turns a flow of captured chunks into bar levels and draws them with AudioWaveform, mirrored and
 * in the theme's single colour. Each chunk adds one level through plusLevel at its default gain,
 * and only the last 100 levels are kept.
 */
package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.Flow
import space.renroto.core.AudioRecording

/** Looks of [AudioGraph]. */
data class AudioGraphTheme(val color: Color)

/** Draws the levels of a take's chunks as [flow] delivers them, as [RecorderState] computes them. */
@Composable
fun AudioGraph(flow: Flow<AudioRecording>, modifier: Modifier = Modifier, theme: AudioGraphTheme) {
    /**
     * Keyed on the flow, so a new flow starts from an empty graph instead of extending the old
     * levels.
     */
    var levels by remember(flow) { mutableStateOf(emptyList<Float>()) }
    /**
     * Keyed on the same flow, so collection of a replaced flow is cancelled before the new one
     * starts.
     */
    LaunchedEffect(flow) {
        flow.collect { levels = levels.plusLevel(it) }
    }
    AudioWaveform(levels, modifier, WaveformStyle.Mirrored(), WaveformColors.solidColor(theme.color))
}
