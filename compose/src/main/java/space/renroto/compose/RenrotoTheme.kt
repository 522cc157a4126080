package space.renroto.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Quick customization of the buttons: the values a [RenrotoComponents] renders with, read in a
 * composable.
 */
public interface RenrotoTheme {
    @Composable
    public fun colors(): RenrotoColors

    @Composable
    public fun icons(): RenrotoIcons

    @Composable
    public fun graphTheme(): AudioGraphTheme
}

public class RenrotoColors(
    public val buttonContainerColor: Color,
    public val buttonContentColor: Color,
)

public class RenrotoIcons(
    public val micIcon: ImageVector,
    public val retryIcon: ImageVector,
    public val discardIcon: ImageVector,
    public val checkIcon: ImageVector,
    public val playIcon: ImageVector,
    public val stopIcon: ImageVector,
)

/**
 * Full customization of the buttons: how the record and play buttons render each state.
 */
public abstract class RenrotoComponents {
    @Composable
    public abstract fun RecordingAudioButtonContent(
        state: RecordAudioState,
        colors: RenrotoColors,
        icons: RenrotoIcons,
        graphTheme: AudioGraphTheme,
    )

    @Composable
    public abstract fun PlayAudioButtonContent(
        state: PlayAudioState,
        colors: RenrotoColors,
        icons: RenrotoIcons,
        graphTheme: AudioGraphTheme,
    )
}
