package space.renroto.compose

import androidx.compose.runtime.Composable

/**
 * The main composable button for recording audio.
 *
 * Rendering is delegated to [RenrotoComponents.RecordingAudioButtonContent] of the
 * given [components], using the colors, icons and graph theme taken from [theme].
 *
 * ## Usage
 *
 * ```kotlin
 * RecordAudioButton(
 *     state = state,
 *     theme = theme,
 *     components = components
 * )
 * ```
 *
 * ## Theming
 *
 * The button supports two levels of customization:
 *
 * 1. **Quick customization** via [RenrotoTheme].
 * 2. **Full customization** via [RenrotoComponents].
 *
 * @param state The recording state
 * @param theme The theme configuration
 * @param components The component implementations
 *
 * @see RenrotoComponents for available component implementations
 * @see RenrotoTheme for customization options
 */
@Composable
public fun RecordAudioButton(
    state: RecordAudioState,
    theme: RenrotoTheme,
    components: RenrotoComponents,
) {
    // Colors, icons and graph theme are read from the theme on each recomposition and passed as
    // separate values, so a component implementation needs only these, not the whole theme.
    components.RecordingAudioButtonContent(
        state = state,
        colors = theme.colors(),
        icons = theme.icons(),
        graphTheme = theme.graphTheme(),
    )
}
