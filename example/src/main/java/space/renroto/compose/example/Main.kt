/*
 * Opens a desktop window with two record buttons, one on a RecorderState and one on a
 * RecordAudioState, that both write their finished take into lastTake. Whichever reports last
 * wins; once a take exists, a Material 3 play button is built for it from
 * RenrotoComponentMaterial3 with the values of RenrotoThemeMaterial3.
 */
package space.renroto.compose.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import space.renroto.compose.PlayAudioState
import space.renroto.compose.material3.RenrotoComponentMaterial3
import space.renroto.compose.material3.RenrotoThemeMaterial3
import space.renroto.compose.material3.component.RecordAudioButton
import space.renroto.compose.rememberPlayerState
import space.renroto.compose.rememberRecordAudioState
import space.renroto.compose.rememberRecorderState
import space.renroto.core.AudioRecording

/** Records with both record buttons and plays the last take kept. */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "renroto") {
        MaterialTheme {
            Surface {
                // Both record callbacks overwrite this one value; it stays null until the first
                // take.
                var lastTake by remember { mutableStateOf<AudioRecording?>(null) }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    RecordAudioButton(state = rememberRecorderState(onRecordingComplete = { lastTake = it }))
                    // The RecordAudioState overload renders through the shared RecordAudioButton
                    // with the Material 3 theme and components.
                    RecordAudioButton(state = rememberRecordAudioState(onSend = { lastTake = it }))
                    Text("Last take: ${lastTake?.bytes?.size ?: 0} bytes")
                    lastTake?.let { take ->
                        with(RenrotoThemeMaterial3) {
                            // rememberPlayerState(take) reloads whenever take changes, so the play
                            // button always plays the latest take.
                            RenrotoComponentMaterial3.PlayAudioButtonContent(
                                PlayAudioState.Ready(rememberPlayerState(take)), colors(), icons(), graphTheme(),
                            )
                        }
                    }
                }
            }
        }
    }
}
