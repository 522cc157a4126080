package space.renroto.compose

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** How [AudioWaveform] lays out its bars. */
sealed interface WaveformStyle {
    /** Bars mirrored about the middle line. */
    class Mirrored : WaveformStyle
}

/** Colours of [AudioWaveform]'s bars. */
class WaveformColors(val barColor: Color) {
    companion object {
        fun solidColor(color: Color) = WaveformColors(color)
    }
}

/**
 * Draws one bar for each of [amplitudes], 0 to 1, with the newest at the right end. Bars that
 * don't fit drop off the left.
 */
@Composable
fun AudioWaveform(
    amplitudes: List<Float>,
    modifier: Modifier = Modifier,
    style: WaveformStyle = WaveformStyle.Mirrored(),
    colors: WaveformColors,
) {
    // Mirrored is the only style.
    Canvas(modifier.semantics { contentDescription = "Waveform" }) {
        val bar = 2.dp.toPx()
        val step = bar + 1.dp.toPx()
        amplitudes.takeLast((size.width / step).toInt()).asReversed().forEachIndexed { i, amplitude ->
            val half = maxOf(amplitude * size.height / 2, 1f)
            drawRect(colors.barColor, Offset(size.width - (i + 1) * step, center.y - half), Size(bar, 2 * half))
        }
    }
}
