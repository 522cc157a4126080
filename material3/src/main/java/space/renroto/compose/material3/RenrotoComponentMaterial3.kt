/*
 * Supplies Material 3 renderings of the record and play audio buttons by overriding the two
 * content functions of RenrotoComponents. Each wraps its state in a Surface styled from
 * RenrotoColors, then AnimatedContent switches on the state: errors show ErrorDialog, the
 * not-ready state shows a permission button for recording or a spinner for playback, and the ready
 * state delegates to a session button.
 */
package space.renroto.compose.material3

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import space.renroto.compose.AudioGraphTheme
import space.renroto.compose.RenrotoColors
import space.renroto.compose.RenrotoComponents
import space.renroto.compose.RenrotoIcons
import space.renroto.compose.PlayAudioState
import space.renroto.compose.RecordAudioState
import space.renroto.compose.material3.component.AudioPermissionButton
import space.renroto.compose.material3.component.ErrorDialog
import space.renroto.compose.material3.component.AudioPlaybackSessionButton
import space.renroto.compose.material3.component.AudioRecordingSessionButton

object RenrotoComponentMaterial3 : RenrotoComponents() {
    @Composable
    override fun RecordingAudioButtonContent(
        state: RecordAudioState,
        colors: RenrotoColors,
        icons: RenrotoIcons,
        graphTheme: AudioGraphTheme,
    ) {
        Surface(
            modifier = Modifier.semantics {
                // This Surface overload takes no onClick, so the button role is set explicitly for
                // accessibility services.
                role = Role.Button
            },
            shape = ButtonDefaults.shape,
            color = colors.buttonContainerColor,
            contentColor = colors.buttonContentColor,
        ) {
            // The lambda must use its own parameter rather than the outer state, because the
            // outgoing and incoming states are both drawn while the transition runs.
            AnimatedContent(state) {
                when (it) {
                    is RecordAudioState.Error -> {
                        ErrorDialog(it.cause)
                    }

                    is RecordAudioState.NotReady -> {
                        AudioPermissionButton(it.permissionsState, icons)
                    }

                    is RecordAudioState.Ready -> {
                        // Keying on the Ready instance keeps the same bound reference across
                        // recompositions, and a new reference is made only when a new Ready
                        // arrives.
                        val onSend: suspend () -> Unit = remember(it) { it::send }
                        AudioRecordingSessionButton(
                            it.session, icons, colors,
                            graphTheme, onSend, { e -> ErrorDialog(e) }
                        )
                    }
                }
            }
        }
    }

    @Composable
    override fun PlayAudioButtonContent(
        state: PlayAudioState,
        colors: RenrotoColors,
        icons: RenrotoIcons,
        graphTheme: AudioGraphTheme,
    ) {
        Surface(
            modifier = Modifier.semantics {
                role = Role.Button
            },
            shape = ButtonDefaults.shape,
            color = colors.buttonContainerColor,
            contentColor = colors.buttonContentColor,
        ) {
            AnimatedContent(state) {
                when (it) {
                    is PlayAudioState.Error -> {
                        ErrorDialog(it.cause)
                    }

                    // Matched by equality rather than by type, and it carries no data, unlike the
                    // recording NotReady with its permissions state.
                    PlayAudioState.NotReady -> {
                        CircularProgressIndicator()
                    }

                    is PlayAudioState.Ready -> {
                        // Unlike recording, playback passes no send callback or error slot.
                        AudioPlaybackSessionButton(it.session, icons, colors, graphTheme)
                    }
                }
            }
        }
    }
}
