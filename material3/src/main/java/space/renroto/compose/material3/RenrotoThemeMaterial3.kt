/*
 * Supplies RenrotoTheme values from the enclosing MaterialTheme; each function reads MaterialTheme
 * when called, so callers get the colors of whatever theme surrounds them and must call from
 * composition.
 */
package space.renroto.compose.material3

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import space.renroto.compose.AudioGraphTheme
import space.renroto.compose.RenrotoColors
import space.renroto.compose.RenrotoIcons
import space.renroto.compose.RenrotoTheme
import space.renroto.compose.material3.icons.Mic
import space.renroto.compose.material3.icons.Stop

/**
 * Theme taken from the current [MaterialTheme].
 */
object RenrotoThemeMaterial3 : RenrotoTheme {
    /**
     * Pairs a container color with its on-container color so button content stays readable against
     * it.
     */
    @Composable
    override fun colors() = RenrotoColors(
        buttonContainerColor = MaterialTheme.colorScheme.primaryContainer,
        buttonContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    )

    /**
     * Mic and Stop come from this library's icon set; the others are Material icons.
     */
    @Composable
    override fun icons() = RenrotoIcons(
        micIcon = Icons.Filled.Mic,
        retryIcon = Icons.Filled.Refresh,
        discardIcon = Icons.Filled.Delete,
        checkIcon = Icons.Filled.Check,
        playIcon = Icons.Filled.PlayArrow,
        stopIcon = Icons.Filled.Stop,
    )

    /**
     * Graphs draw in the primary color.
     */
    @Composable
    override fun graphTheme() = AudioGraphTheme(MaterialTheme.colorScheme.primary)
}
